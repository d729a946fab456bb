// Stand-in for the Parse Android client's shortened type com.parse.bu, read as a file by ParseObject.getFile (ParseFile is one).
package com.parse;

public interface bu {
}
