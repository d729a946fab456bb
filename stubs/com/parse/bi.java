// Stand-in for the Parse Android client's shortened file-value type com.parse.bi (ParseFile is one).
package com.parse;

public interface bi {
}
