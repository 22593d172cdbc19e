package org.brarimex.openxml3.presentation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The small deck the tests work on: the parts under src/test/resources/deck, zipped into a .pptx.
 */
final class Deck {

    /**
     * With a part name, that part is replaced by the given text, or left out when the text is null.
     */
    static File build(File folder, String part, String text) throws Exception {
        File root = new File(Deck.class.getResource("/deck").toURI());
        File deck = File.createTempFile("deck", ".pptx", folder);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(deck))) {
            for (File file : FileUtils.listFiles(root, null, true)) {
                String name = root.toURI().relativize(file.toURI()).getPath();
                if (name.equals(part) && text == null) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals(part) ? text.getBytes("UTF-8") : FileUtils.readFileToByteArray(file));
                zip.closeEntry();
            }
        }
        return deck;
    }

    static File build(File folder) throws Exception {
        return build(folder, null, null);
    }

    /**
     * Every part of a deck by name, as bytes.
     */
    static Map<String, byte[]> parts(File deck) throws Exception {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        try (ZipFile zip = new ZipFile(deck)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                parts.put(entry.getName(), IOUtils.toByteArray(zip.getInputStream(entry)));
            }
        }
        return parts;
    }

    /**
     * Walks the deck and keeps each run by its text, the first one where texts repeat.
     */
    static Map<String, Portion> runs(Presentation presentation) throws Exception {
        final Map<String, Portion> runs = new LinkedHashMap<String, Portion>();
        presentation.accept(new PresentationVisitor() {
            @Override
            public int visitPortion(Portion portion) {
                if (!runs.containsKey(portion.getText())) {
                    runs.put(portion.getText(), portion);
                }
                return VisitorAction.CONTINUE;
            }
        }, true);
        return runs;
    }

    private Deck() {
    }
}
