package util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ini file kept as its lines, so that a save writes back the other keys and comments as they
 * were. Comment lines start with ';' or '#'.
 */
public class INIFile {
    private final String fileName;
    private final ArrayList<String> lines = new ArrayList<String>();

    public INIFile(String fileName) {
        this.fileName = fileName;
        String content = FF.ReadFile(fileName);
        if (!content.isEmpty()) {
            lines.addAll(Arrays.asList(content.split("\r\n")));
        }
    }

    private static String sectionName(String line) {
        line = line.trim();
        return line.startsWith("[") && line.endsWith("]") ? line.substring(1, line.length() - 1).trim() : null;
    }

    /**
     * The index of the key's line in the section, or -1.
     */
    private int keyLine(String section, String key) {
        String current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String name = sectionName(line);
            if (name != null) {
                current = name;
            } else if (section.equals(current) && line.indexOf('=') > 0 && !isComment(line)
                    && line.substring(0, line.indexOf('=')).trim().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index after the section's last non-blank line, or -1 when the section is missing.
     */
    private int sectionEnd(String section) {
        int end = -1;
        boolean inSection = false;
        for (int i = 0; i < lines.size(); i++) {
            String name = sectionName(lines.get(i));
            if (name != null) {
                inSection = section.equals(name);
            }
            if (inSection && !lines.get(i).trim().isEmpty()) {
                end = i + 1;
            }
        }
        return end;
    }

    private static boolean isComment(String line) {
        line = line.trim();
        return line.startsWith(";") || line.startsWith("#");
    }

    public String getStringProperty(String section, String key, String defaultValue) {
        int i = keyLine(section, key);
        if (i < 0) {
            return defaultValue;
        }
        String line = lines.get(i);
        return line.substring(line.indexOf('=') + 1).trim();
    }

    public boolean getBooleanProperty(String section, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getStringProperty(section, key, String.valueOf(defaultValue)));
    }

    /**
     * A new key is added at the end of its section, below its comment; an existing key keeps its
     * place and comment.
     */
    public void setStringProperty(String section, String key, String value, String comment) {
        int i = keyLine(section, key);
        if (i >= 0) {
            lines.set(i, key + "=" + value);
            return;
        }
        int end = sectionEnd(section);
        if (end < 0) {
            lines.add("[" + section + "]");
            end = lines.size();
        }
        if (comment != null && !comment.isEmpty()) {
            lines.add(end++, ";" + comment);
        }
        lines.add(end, key + "=" + value);
    }

    public void setBooleanProperty(String section, String key, boolean value, String comment) {
        setStringProperty(section, key, String.valueOf(value), comment);
    }

    public void save() {
        FF.SaveToFile(fileName, String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }
}
