// Stand-in for the Parse Android client's ParseACL; an ACL is sent as its REST JSON object.
package com.parse;

/**
 * Unlike the Parse client's ParseACL, this is a plain JSONObject.
 */
public class ParseACL extends org.json.JSONObject {
}
