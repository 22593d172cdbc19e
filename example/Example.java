/*
 * Opens the deck named by the first argument, walks it with a visitor and prints one line per text
 * run with its location and resolved font name, size, colour, bold and italic. The start callbacks
 * set a location label that visitPortion reads, so each run is tagged with the last master, notes
 * master, slide or notes part entered. With a second argument the walk is not read-only, runs are
 * upper-cased and the deck is saved to that path. Dispose runs even when the walk or the save
 * throws.
 */
import java.awt.Color;
import java.io.File;

import org.brarimex.openxml3.presentation.Cell;
import org.brarimex.openxml3.presentation.MasterSlide;
import org.brarimex.openxml3.presentation.NotesMasterSlide;
import org.brarimex.openxml3.presentation.NotesSlide;
import org.brarimex.openxml3.presentation.Portion;
import org.brarimex.openxml3.presentation.Presentation;
import org.brarimex.openxml3.presentation.PresentationVisitor;
import org.brarimex.openxml3.presentation.Slide;
import org.brarimex.openxml3.presentation.VisitorAction;
import org.brarimex.openxml3.utils.ColorUtils;

/**
 * Opens the deck named by the first argument and prints each run with its resolved formatting.
 * Given a second path, upper-cases every run and saves the deck there.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Any second argument switches on editing, and further arguments are ignored; with no
        // argument at all, args[0] on the next line throws.
        final boolean readOnly = args.length < 2;
        Presentation presentation = new Presentation(new File(args[0]));

        try {
            presentation.accept(new PresentationVisitor() {
                private String _where = "";
                // Counts slides in visit order from 1, hidden ones included. For example, the
                // third slide reached, if hidden, is labelled "slide 3 (hidden)".
                private int _slideNumber = 0;

                @Override
                public int visitMasterSlideStart(MasterSlide masterSlide) {
                    _where = "master";
                    return VisitorAction.CONTINUE;
                }

                @Override
                public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide) {
                    _where = "notes master";
                    return VisitorAction.CONTINUE;
                }

                @Override
                public int visitSlideStart(Slide slide) {
                    _slideNumber++;
                    _where = "slide " + _slideNumber + (slide.isHidden() ? " (hidden)" : "");
                    return VisitorAction.CONTINUE;
                }

                @Override
                public int visitNotesSlideStart(NotesSlide notesSlide) {
                    _where = "notes";
                    return VisitorAction.CONTINUE;
                }

                @Override
                public int visitPortion(Portion portion) {
                    String text = portion.getText();
                    // A local copy, so the row and column added for a table cell don't stay in
                    // _where and mislabel the runs that follow.
                    String where = _where;
                    Cell cell = portion.getParagraph().getCell();
                    if (cell != null) {
                        where += ", row " + cell.getRow().getRowNumber() + " column " + cell.getColumn();
                    }
                    Color color = portion.getFontColor();
                    // Newlines are escaped so each run prints on a single line, and a null text
                    // prints as null instead of throwing.
                    System.out.printf("[%s] \"%s\" font=%s size=%d color=%s bold=%b italic=%b%n", where,
                            text == null ? null : text.replace("\n", "\\n"), portion.getFontName(),
                            portion.getFontHeight(), ColorUtils.createColorString(color), portion.isBold(),
                            portion.isItalic());

                    // a:br runs read as "\n" and carry no text to change
                    if (!readOnly && text != null && !text.equals("\n")) {
                        portion.setText(text.toUpperCase());
                    }
                    return VisitorAction.CONTINUE;
                }
            }, readOnly);

            // The deck is written only in edit mode, after the whole walk has finished changing
            // runs.
            if (!readOnly) {
                presentation.save(new File(args[1]));
            }
        } finally {
            presentation.dispose();
        }
    }
}
