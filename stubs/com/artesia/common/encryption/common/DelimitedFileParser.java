/*
 * Stand-in for the credential encryption library's DelimitedFileParser, which is not served
 * anywhere: reads a text file such as the encrypted db_SEC.cfg.
 */
package com.artesia.common.encryption.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DelimitedFileParser {

    private final String filePath;

    public DelimitedFileParser(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the file's text, with its line breaks when keepLineBreaks is set and with the lines
     * joined otherwise.
     */
    public String readFile(boolean keepLineBreaks) throws IOException {
        if (keepLineBreaks) {
            return Files.readString(Paths.get(filePath));
        }
        return String.join("", Files.readAllLines(Paths.get(filePath)));
    }
}
