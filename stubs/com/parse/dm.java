// Stand-in for the Parse Android client's ParseACL under the shortened name com.parse.dm; an ACL is sent as its REST JSON object.
package com.parse;

public class dm extends org.json.JSONObject {
}
