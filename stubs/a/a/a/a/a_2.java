// Adapts opencsv 2.3 au.com.bytecode.opencsv.CSVWriter under the shortened name a.a.a.a.a_2.
package a.a.a.a;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

public class a_2 extends CSVWriter {
    public a_2(Writer writer) {
        super(writer);
    }

    public void a(String[] line) {
        writeNext(line);
    }

    public void a() throws IOException {
        flush();
    }
}
