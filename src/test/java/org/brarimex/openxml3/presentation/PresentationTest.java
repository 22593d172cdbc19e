/*
 * Tests opening, walking and saving a whole deck through Presentation and PresentationVisitor. It
 * covers the order in which parts and runs are visited, how SKIP and STOP returned from callbacks
 * cut the walk short, what read-only and editing walks write on save, the temporary working file
 * kept while a deck is open, and the errors for an unreadable file or a removed theme. Recorder is
 * the shared visitor: its start callbacks set the label for the current part, and visitPortion
 * records each run under that label or its table cell, then upper-cases runs longer than one
 * character.
 */
package org.brarimex.openxml3.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PresentationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records "part:text" for every run, and which slides were opened.
     */
    private static class Recorder extends PresentationVisitor {
        /**
         * Labelled run texts in visit order, recorded before any upper-casing.
         */
        final List<String> runs = new ArrayList<String>();
        /**
         * Part names of the masters and slides whose start callback ran. Layouts, notes masters
         * and notes slides are not recorded here.
         */
        final List<String> slides = new ArrayList<String>();
        /**
         * Label of the last part entered, read by visitPortion; it stays null until a start
         * callback runs.
         */
        String part;

        @Override
        public int visitMasterSlideStart(MasterSlide masterSlide) {
            slides.add(masterSlide.getSlideName());
            part = "master";
            return VisitorAction.CONTINUE;
        }

        @Override
        int visitLayoutSlideStart(LayoutSlide layoutSlide) {
            part = "layout";
            return VisitorAction.CONTINUE;
        }

        @Override
        public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide) {
            part = "notes master";
            return VisitorAction.CONTINUE;
        }

        @Override
        public int visitSlideStart(Slide slide) throws Exception {
            slides.add(slide.getSlideName());
            part = "slide";
            return VisitorAction.CONTINUE;
        }

        @Override
        public int visitNotesSlideStart(NotesSlide notesSlide) {
            part = "notes";
            return VisitorAction.CONTINUE;
        }

        @Override
        public int visitPortion(Portion portion) {
            Cell cell = portion.getParagraph().getCell();
            // Runs in a table cell are labelled by row number and column instead of by part, for
            // example "cell 1,0".
            String where = cell == null ? part : "cell " + cell.getRow().getRowNumber() + "," + cell.getColumn();
            runs.add(where + ":" + portion.getText());
            // Single-character runs such as "1" and a break's "\n" are left unchanged, while
            // longer runs are upper-cased even in a read-only walk.
            if (portion.getText().length() > 1) {
                portion.setText(portion.getText().toUpperCase());
            }
            return VisitorAction.CONTINUE;
        }
    }

    @Test
    public void opensDeckInSlideOrderWithItsLanguage() throws Exception {
        Presentation presentation = new Presentation(Deck.build(folder.getRoot()));
        Recorder recorder = new Recorder();
        presentation.accept(recorder, true);
        presentation.dispose();

        // The master comes first, then the slides. slide10 following slide2 shows that the order
        // is not a plain string sort of part names.
        assertEquals(Arrays.asList("ppt/slideMasters/slideMaster1.xml", "ppt/slides/slide1.xml",
                "ppt/slides/slide2.xml", "ppt/slides/slide10.xml"), recorder.slides);
        // The deck's default run properties carry de-DE, and the language reads as de. It is still
        // readable after dispose.
        assertEquals("de", presentation.getPresentationLanguage());
    }

    @Test
    public void tellsHiddenSlides() throws Exception {
        Presentation presentation = new Presentation(Deck.build(folder.getRoot()));
        final List<Boolean> hidden = new ArrayList<Boolean>();
        presentation.accept(new PresentationVisitor() {
            @Override
            public int visitSlideStart(Slide slide) {
                hidden.add(slide.isHidden());
                // SKIP leaves out the slide's content but the walk goes on, so every slide's flag
                // is still recorded.
                return VisitorAction.SKIP;
            }
        }, true);
        presentation.dispose();

        // The deck has three slides, and only the second is hidden.
        assertEquals(Arrays.asList(false, true, false), hidden);
    }

    @Test
    public void languageDefaultsToUsEnglish() throws Exception {
        String presentationXml = FileUtils.readFileToString(
                new File(getClass().getResource("/deck/ppt/presentation.xml").toURI()), "UTF-8");
        // Removes the default run properties that carry de-DE from presentation.xml, so no
        // presentation language is given.
        File deck = Deck.build(folder.getRoot(), "ppt/presentation.xml",
                presentationXml.replace("<a:defPPr><a:defRPr lang=\"de-DE\"/></a:defPPr>", ""));
        Presentation presentation = new Presentation(deck);
        presentation.dispose();

        assertEquals("en-US", presentation.getPresentationLanguage());
    }

    @Test
    public void walksEveryPartWithTheVisitor() throws Exception {
        Presentation presentation = new Presentation(Deck.build(folder.getRoot()));
        Recorder recorder = new Recorder();
        presentation.accept(recorder, true);
        presentation.dispose();

        // Master and notes master placeholders and locked shapes are left out; SmartArt text comes
        // with the shapes, table cells after them.
        assertEquals(Arrays.asList("master:Master note", "layout:Layout note", "notes master:Notes master text",
                "slide:Slide title", "slide:Layout body", "slide:\n", "slide:Explicit", "slide:1", "slide:Master body",
                "slide:Link", "slide:日本語", "slide:عربي", "slide:Theme font", "slide:Smart step", "cell 0,0:Head A",
                "cell 0,1:Head B", "cell 1,0:Cell A", "cell 1,1:Cell B", "slide:Presentation default", "slide:sRGB",
                "slide:scheme", "slide:offset", "slide:preset", "slide:HSL", "slide:scRGB", "slide:tint",
                "slide:shade", "slide:Font reference", "slide:Override body", "slide:Master date",
                "notes:Speaker note"), recorder.runs);
    }

    /**
     * SKIP must keep a slide out of both the walk and the save, and STOP must end only the walk
     * level it is returned from.
     */
    @Test
    public void visitorCodesSkipAndStop() throws Exception {
        File deck = Deck.build(folder.getRoot());
        Presentation presentation = new Presentation(deck);
        Recorder skipper = new Recorder() {
            @Override
            public int visitSlideStart(Slide slide) throws Exception {
                super.visitSlideStart(slide);
                // Only the first slide is skipped, and its start is still recorded by the super
                // call.
                return slide.getSlideName().endsWith("/slide1.xml") ? VisitorAction.SKIP : VisitorAction.CONTINUE;
            }
        };
        // The walk edits runs, so a byte-identical slide1 below can come only from the skip.
        presentation.accept(skipper, false);
        File saved = folder.newFile("skipped.pptx");
        presentation.save(saved);
        presentation.dispose();

        assertFalse(skipper.runs.contains("slide:Slide title"));
        assertTrue(skipper.runs.contains("slide:Presentation default"));
        Map<String, byte[]> source = Deck.parts(deck);
        Map<String, byte[]> written = Deck.parts(saved);
        // The skipped slide part is written byte for byte as in the source, while the second slide
        // carries its upper-cased run.
        assertArrayEquals(source.get("ppt/slides/slide1.xml"), written.get("ppt/slides/slide1.xml"));
        assertTrue(new String(written.get("ppt/slides/slide2.xml"), "UTF-8").contains("PRESENTATION DEFAULT"));

        presentation = new Presentation(deck);
        Recorder stopper = new Recorder() {
            @Override
            public int visitSlideStart(Slide slide) throws Exception {
                super.visitSlideStart(slide);
                // Stops at the first slide start, after it has been recorded.
                return VisitorAction.STOP;
            }
        };
        presentation.accept(stopper, true);
        presentation.dispose();

        // No slide after the first is entered once STOP is returned.
        assertEquals(Arrays.asList("ppt/slideMasters/slideMaster1.xml", "ppt/slides/slide1.xml"), stopper.slides);
        assertFalse(stopper.runs.contains("slide:Slide title"));
        // The notes run is still recorded, so a stop at slide start does not keep the notes text
        // from being visited.
        assertTrue(stopper.runs.contains("notes:Speaker note"));

        // a stop from a layout ends the master's walk; one from SmartArt text ends the slide's
        for (boolean readOnly : new boolean[] { true, false }) {
            // A fresh presentation is opened for each mode, because the previous one has been
            // disposed.
            presentation = new Presentation(deck);
            Recorder inner = new Recorder() {
                @Override
                int visitLayoutSlideStart(LayoutSlide layoutSlide) {
                    // Stopping at the layout must end the master's walk before visitMasterSlideEnd
                    // would record "master end".
                    return VisitorAction.STOP;
                }

                @Override
                public int visitMasterSlideEnd(MasterSlide masterSlide) {
                    runs.add("master end");
                    return VisitorAction.CONTINUE;
                }

                @Override
                public int visitParagraphStart(Paragraph paragraph) {
                    return paragraph.getText().equals("Smart step") ? VisitorAction.STOP : VisitorAction.CONTINUE;
                }
            };
            presentation.accept(inner, readOnly);
            presentation.dispose();

            assertFalse(inner.runs.contains("master end"));
            // Runs before the SmartArt paragraph on that slide are still seen, while the table
            // cells and the later slide's runs are not.
            assertTrue(inner.runs.contains("slide:Theme font"));
            assertFalse(inner.runs.contains("cell 0,0:Head A"));
            assertFalse(inner.runs.contains("slide:Presentation default"));
        }
    }

    @Test
    public void smartArtPointsKeepTheirOwnParagraphs() throws Exception {
        // points 1 and 11 share one drawing shape; only point 1 has text
        String data = "<dgm:dataModel xmlns:dgm=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\""
                + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><dgm:ptLst>"
                + "<dgm:pt modelId=\"1\"><dgm:t><a:bodyPr/><a:p><a:r><a:t>Smart step</a:t></a:r></a:p></dgm:t></dgm:pt>"
                + "<dgm:pt modelId=\"11\"/></dgm:ptLst><dgm:cxnLst>"
                + "<dgm:cxn modelId=\"2\" type=\"presOf\" srcId=\"1\" destOrd=\"0\""
                + " destId=\"{6E3A1F40-0000-4000-8000-000000000003}\"/>"
                + "<dgm:cxn modelId=\"12\" type=\"presOf\" srcId=\"11\" destOrd=\"1\""
                + " destId=\"{6E3A1F40-0000-4000-8000-000000000003}\"/></dgm:cxnLst></dgm:dataModel>";
        // Replaces the diagram data part with the model above, in which two points point at the
        // same drawing shape.
        Presentation presentation = new Presentation(Deck.build(folder.getRoot(), "ppt/diagrams/data1.xml", data));
        Recorder recorder = new Recorder();
        presentation.accept(recorder, true);
        presentation.dispose();

        assertTrue(recorder.runs.contains("slide:Smart step"));
    }

    @Test
    public void savesEditedPartsOverTheSourceAndCopiesTheRest() throws Exception {
        File deck = Deck.build(folder.getRoot());
        // The theme bytes are taken before the walk, to show later that an untouched part is
        // copied unchanged.
        byte[] theme = Deck.parts(deck).get("ppt/theme/theme1.xml");
        Presentation presentation = new Presentation(deck);
        presentation.accept(new Recorder(), false);
        // Saving with no argument writes over the source deck.
        presentation.save();
        // While the presentation is open there is exactly one working file in the temp directory
        // whose name ends with the deck's name; dispose removes it.
        assertEquals(1, workingFiles(deck).length);
        presentation.dispose();
        assertEquals(0, workingFiles(deck).length);

        Map<String, byte[]> parts = Deck.parts(deck);
        assertArrayEquals(theme, parts.get("ppt/theme/theme1.xml"));
        // The diagram data part is rewritten, so SmartArt text edits are saved.
        assertTrue(new String(parts.get("ppt/diagrams/data1.xml"), "UTF-8").contains("SMART STEP"));
        presentation = new Presentation(deck);
        Recorder reader = new Recorder();
        presentation.accept(reader, true);
        presentation.dispose();
        // A second, read-only walk reads the saved upper-cased runs back from each kind of part.
        for (String run : Arrays.asList("master:MASTER NOTE", "layout:LAYOUT NOTE", "notes master:NOTES MASTER TEXT",
                "slide:SLIDE TITLE", "cell 1,1:CELL B", "slide:MASTER DATE", "notes:SPEAKER NOTE")) {
            assertTrue(run, reader.runs.contains(run));
        }
    }

    @Test
    public void readOnlyWalkWritesNothing() throws Exception {
        File deck = Deck.build(folder.getRoot());
        Presentation presentation = new Presentation(deck);
        // Recorder still calls setText here, yet the walk is read-only, and every part of the copy
        // must match the source byte for byte.
        presentation.accept(new Recorder(), true);
        File saved = folder.newFile("copy.pptx");
        presentation.save(saved);
        presentation.dispose();

        Map<String, byte[]> source = Deck.parts(deck);
        Map<String, byte[]> written = Deck.parts(saved);
        // The same part names, and then the same bytes for each part.
        assertEquals(source.keySet(), written.keySet());
        for (String name : source.keySet()) {
            assertArrayEquals(name, source.get(name), written.get(name));
        }
    }

    @Test
    public void unreadableFileIsRefused() throws Exception {
        // Plain text under a .pptx name is not a zip archive.
        File text = folder.newFile("notes.pptx");
        FileUtils.writeStringToFile(text, "not a zip", "UTF-8");
        try {
            new Presentation(text);
            fail();
        } catch (RuntimeException e) {
            // The constructor refuses the file with a RuntimeException whose message mentions
            // pptx.
            assertTrue(e.getMessage(), e.getMessage().contains("pptx"));
        }
    }

    @Test
    public void missingThemeNamesItsSlide() throws Exception {
        // The theme part is left out of the deck, so opening it still works and the failure comes
        // only when a run's font is resolved.
        Presentation presentation = new Presentation(Deck.build(folder.getRoot(), "ppt/theme/theme1.xml", null));
        try {
            presentation.accept(new PresentationVisitor() {
                @Override
                public int visitPortion(Portion portion) {
                    // Resolving the font name needs the theme, so this call fails with a message
                    // naming the master part that uses the theme.
                    portion.getFontName();
                    return VisitorAction.CONTINUE;
                }
            }, true);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ppt/slideMasters/slideMaster1.xml"));
        } finally {
            presentation.dispose();
        }
    }

    /**
     * Lists the files in the JVM temp directory whose names start with workingPPTX and end with
     * the deck's file name.
     */
    private static File[] workingFiles(final File deck) {
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
        List<File> working = new ArrayList<File>();
        for (File file : files) {
            if (file.getName().startsWith("workingPPTX") && file.getName().endsWith(deck.getName())) {
                working.add(file);
            }
        }
        return working.toArray(new File[0]);
    }
}
