/*
 * Writes the second argument as UTF-8 bytes into a file named by the first argument, in a store
 * made by LocalFileIO.newOutputInstance. It then prints where that file lies and reads the bytes
 * back to print them as text.
 */
import com.ak.util.LocalFileIO;
import com.ak.util.LocalIO;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a text into a file of the output directory and reads it back.
 * Run after the build: java -cp target/classes examples/LocalFileIOExample.java <file name> <text>
 */
public class LocalFileIOExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: LocalFileIOExample <file name> <text>");
            System.exit(1);
        }

        final LocalIO io = LocalFileIO.newOutputInstance("Example", "com.ak");
        try (OutputStream out = io.openOutputStream(args[0])) {
            out.write(args[1].getBytes(StandardCharsets.UTF_8));
        }
        // The same name is resolved again here, so the printed path is the file just written.
        System.out.println(io.openFile(args[0]));

        try (InputStream in = io.openInputStream(args[0])) {
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
