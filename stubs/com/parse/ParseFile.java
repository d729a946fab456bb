// Stand-in for the Parse Android client's ParseFile: uploaded with POST /files/<name>, then known by its URL.
package com.parse;

public class ParseFile {
    String name;
    private String url;
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    ParseFile(String name, String url) {
        this(name, (byte[]) null);
        this.url = url;
    }

    /**
     * Uploads on every call; the SDK skips a file already saved.
     */
    public void save() throws ParseException {
        org.json.JSONObject result = Parse.call("POST", "files/" + name, data);
        name = result.optString("name", name);
        url = result.optString("url", null);
    }

    public String getUrl() {
        return url;
    }
}
