/*
 * Checks that Portion reports a run's formatting both as written on the run and as inherited
 * through placeholders, masters, presentation defaults, theme font references, language font slots
 * and table styles. It also checks that edits to runs and paragraphs survive a save and reopen.
 * Before each test a fresh deck is built in a temporary folder and opened, and its runs are
 * collected by text in a read-only walk; after each test the presentation is disposed. Runs are
 * looked up by their text, so where a text repeats only its first run can be reached.
 */
package org.brarimex.openxml3.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.openxml3.utils.ColorUtils;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The DrawingML main namespace, bound to the a prefix in the table style XML built inline.
     */
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private File _deck;

    private Presentation _presentation;

    /**
     * Maps run text to the first run with that text, as gathered by Deck.runs. It is filled again
     * after a save and reopen, when edited texts become the new keys.
     */
    private Map<String, Portion> _runs;

    @Before
    public void openDeck() throws Exception {
        _deck = Deck.build(folder.getRoot());
        _presentation = new Presentation(_deck);
        // The walk is read-only, so collecting runs here changes nothing in the deck file.
        _runs = Deck.runs(_presentation);
    }

    @After
    public void dispose() {
        _presentation.dispose();
    }

    /**
     * Gives a run's resolved font colour as upper-case RRGGBB hex, so the expected values compare
     * as text. A text with no run makes get return null, and the call then throws a
     * NullPointerException.
     */
    private String color(String text) {
        return ColorUtils.createColorString(_runs.get(text).getFontColor());
    }

    @Test
    public void readsExplicitFormatting() {
        Portion run = _runs.get("Explicit");
        assertEquals("Explicit Sans", run.getFontName());
        assertEquals(24, run.getFontHeight());
        assertEquals("FF0000", color("Explicit"));
        assertTrue(run.isBold());
        assertFalse(run.isItalic());
        // The underline type is compared by its id, and the underline colour is checked separately
        // from the font colour.
        assertEquals(UnderlineType.SNG.getId(), run.getUnderline().getType());
        assertEquals(new Color(0x00FF00), run.getUnderline().getColor());
        assertTrue(run.isDoubleStrike());
        assertFalse(run.isStrike());
        assertTrue(run.isSmallCaps());
        assertFalse(run.isAllCaps());
        assertEquals(30, run.getEscapement());
        assertTrue(run.isNormalizeH());
        assertEquals("en-US", run.getLanguage().toString());
        // Shadow values read back as the attribute strings, not as numbers.
        assertEquals("38100", run.getShadow().getBlurRad());
        assertEquals("43137", run.getShadow().getAlpha());
        // Reflection is checked only through its serialised XML text.
        assertTrue(run.getReflection().getXmlString().contains("stA=\"52000\""));
        assertNull(run.getLink());
        // The run whose text is 1 is a field run, and its type reads slidenum.
        assertEquals("slidenum", _runs.get("1").getType());

        Link link = _runs.get("Link").getLink();
        assertEquals("http://example.com/", link.getTarget());
        assertEquals("External", link.getTargetMode());
        assertEquals("Gothere", link.getTooltip());
        assertEquals("ppaction://hlinkfile", link.getAction());
    }

    @Test
    public void readsEveryKindOfColour() {
        // Each run writes its colour in a different form, and the expectations are the resolved
        // RGB after any transforms. ColorUtils.adjustColor reads val in thousandths of a percent,
        // so a lumMod val of 50000 acts as 0.5. On white that takes luminance from 1 to 0.5, and
        // toByte rounds 0.5 × 255 = 127.5 to 128, hex 80, giving 808080.
        assertEquals("FF0000", color("sRGB"));
        // bg1 maps to lt1, a system colour, then lumMod halves its luminance
        assertEquals("808080", color("scheme"));
        assertEquals("808080", color("offset"));
        assertEquals("00008B", color("preset"));
        assertEquals("00FF00", color("HSL"));
        assertEquals("FF0080", color("scRGB"));
        assertEquals("808080", color("tint"));
        assertEquals("808080", color("shade"));
    }

    @Test
    public void inheritsFormattingByPlaceholder() {
        // title placeholder: the master's titleStyle
        assertEquals(44, _runs.get("Slide title").getFontHeight());
        assertTrue(_runs.get("Slide title").isBold());
        assertEquals("4F81BD", color("Slide title"));
        // body placeholder whose layout placeholder sets this level
        Portion layoutBody = _runs.get("Layout body");
        assertEquals(20, layoutBody.getFontHeight());
        assertTrue(layoutBody.isItalic());
        // Reads the layout directly through isFontItalic with the placeholder type and two numeric
        // arguments. This shows that the italic on the run comes from its layout slide.
        assertTrue(layoutBody.getSlide().getLayoutSlide().isFontItalic("body", 1, 1));
        assertEquals("00B050", color("Layout body"));
        assertEquals("Layout Font", layoutBody.getFontName());
        // body placeholder at a level the layout leaves to the master's bodyStyle
        assertEquals(28, _runs.get("Master body").getFontHeight());
        assertEquals("1F497D", color("Master body"));
        // other placeholder: the master's own placeholder of that type
        assertEquals(10, _runs.get("Master date").getFontHeight());
        assertEquals("A5A5A5", color("Master date"));
        // no placeholder: the presentation's defaultTextStyle
        assertEquals(18, _runs.get("Presentation default").getFontHeight());
        assertEquals("112233", color("Presentation default"));
        assertEquals("Pres Latin", _runs.get("Presentation default").getFontName());
        // the shape's style fontRef
        assertEquals("Major Latin", _runs.get("Font reference").getFontName());
        assertEquals("C0504D", color("Font reference"));
        // notes: the notes master's notesStyle
        assertEquals(12, _runs.get("Speaker note").getFontHeight());
        assertEquals("7F7F7F", color("Speaker note"));
        assertEquals("Notes Font", _runs.get("Speaker note").getFontName());
    }

    @Test
    public void layoutColourMapOverridesTheMasters() {
        // both runs take tx2 from the master's bodyStyle; the second slide's layout maps tx2 to accent2
        assertEquals("1F497D", color("Master body"));
        assertEquals("C0504D", color("Override body"));
    }

    @Test
    public void resolvesThemeFontReferences() {
        // Theme font references resolve to the major or minor Latin font names that the deck's
        // theme defines.
        assertEquals("Major Latin", _runs.get("Slide title").getFontName());
        assertEquals("Major Latin", _runs.get("Theme font").getFontName());
        assertEquals("Minor Latin", _runs.get("Master body").getFontName());
    }

    @Test
    public void choosesTheFontSlotByLanguage() {
        // The font slot is chosen per run language, so two runs in different scripts get different
        // font names.
        assertEquals("MS Mincho", _runs.get("日本語").getFontName());
        assertEquals("Arabic Typesetting", _runs.get("عربي").getFontName());
    }

    @Test
    public void tableCellsFollowTheTableStyle() throws Exception {
        // firstRow is on: the header row takes the style's firstRow part over wholeTbl
        assertEquals("FFFFFF", color("Head A"));
        assertTrue(_runs.get("Head A").isBold());
        assertEquals("262626", color("Cell B"));
        assertFalse(_runs.get("Cell B").isBold());
        assertEquals("Minor Latin", _runs.get("Cell B").getFontName());
        // the header row's firstRow part wins over the row band that its index falls in
        TableStyle banded = new TableStyle(new ByteArrayInputStream(("<a:tblStyleLst xmlns:a=\"" + A + "\">"
                + "<a:tblStyle styleId=\"{5C22544A-7EE6-4342-B048-85BDC9FD1C3A}\">"
                + "<a:band2H><a:tcTxStyle><a:srgbClr val=\"00FF00\"/></a:tcTxStyle></a:band2H>"
                + "<a:firstRow><a:tcTxStyle><a:srgbClr val=\"FFFFFF\"/></a:tcTxStyle></a:firstRow>"
                + "</a:tblStyle></a:tblStyleLst>").getBytes("UTF-8")));
        // getFontColor takes the run itself, so the row of the run's cell decides which style part
        // applies. Color.WHITE equals the firstRow value FFFFFF, not the band2H green.
        assertEquals(Color.WHITE, banded.getFontColor(_runs.get("Head A")));
    }

    @Test
    public void editsRunsAndParagraphsAndSavesThem() throws Exception {
        // The reflection and the link are built before the walk, and the same Link object is later
        // given to two runs.
        final Reflection reflection = new Reflection();
        reflection.setXmlString("<a:reflection xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
                + " stA=\"40000\" endPos=\"40000\" dir=\"5400000\"/>");
        final Link link = new Link();
        link.setTarget("http://example.org/new");
        link.setTargetMode("External");
        link.setTooltip("Tip");

        // Disposes the instance from the read-only setup walk and opens a new one on the same file
        // for the editing walk, which is passed false.
        _presentation.dispose();
        _presentation = new Presentation(_deck);
        _presentation.accept(new PresentationVisitor() {
            // Set at each slide start and used as the owning slide for portions created in
            // visitParagraphStart. This relies on a slide's start callback coming before its
            // paragraphs.
            private BaseSlide _slide;

            @Override
            public int visitSlideStart(Slide slide) {
                _slide = slide;
                return VisitorAction.CONTINUE;
            }

            @Override
            public int visitParagraphStart(Paragraph paragraph) {
                // Matched on the whole paragraph text. After reload that text is the joined runs,
                // "Added\n", as checked below.
                if (paragraph.getText().equals("Master body")) {
                    // Replaces every run with a text run followed by a break run. The break run
                    // reads back as "\n" in the paragraph text.
                    paragraph.clearPortions();
                    Portion added = new Portion(_slide, Portion.PortionType.PORTION);
                    paragraph.addPortion(added);
                    added.setText("Added");
                    paragraph.addPortion(new Portion(_slide, Portion.PortionType.BREAKPORTION));
                    paragraph.setAlignment(ParagraphAligmentEnum.CENTER);
                    // Sets the rtl flag on the paragraph properties; existsPprRtlAttr reads it
                    // after reload.
                    paragraph.setPprRtl();
                }
                return VisitorAction.CONTINUE;
            }

            @Override
            public int visitPortion(Portion portion) {
                // The constant comes first, so a run whose text is null is compared without
                // throwing.
                if ("Layout body".equals(portion.getText())) {
                    portion.setBold(true);
                    portion.setItalic(false);
                    portion.setFontHeight(30);
                    portion.setLanguage(Locale.makeLocale("fr-FR"));
                    portion.setFontName("Edited Font");
                    portion.setUnderline(new Underline(UnderlineType.DBL.getId(), Color.RED));
                    portion.setStrike(true);
                    portion.setAllCaps(true);
                    portion.setEscapement((short) -25);
                    portion.setNormalizeH(false);
                    portion.setShadow(Shadow.createDefaultShadow());
                    portion.setReflection(reflection);
                    portion.setFontColor(Color.BLUE);
                    // The text is changed last, and after reload the run is found under the key
                    // Edited, not Layout body.
                    portion.setText("Edited");
                } else if ("Explicit".equals(portion.getText())) {
                    portion.setDoubleStrike(false);
                    portion.setSmallCaps(false);
                    // Passing null removes the run's shadow, so getShadow must read null after
                    // reload.
                    portion.setShadow(null);
                    // The same Link object goes to both the Explicit and the Link run, and both
                    // must come back with its target.
                    portion.setLink(link);
                    portion.setUnderline(new Underline(UnderlineType.SNG.getId(), Color.YELLOW));
                } else if ("Link".equals(portion.getText())) {
                    portion.setLink(link);
                }
                return VisitorAction.CONTINUE;
            }
        }, false);
        // Writes over the file the presentation was opened from, which the reopen below reads.
        _presentation.save();
        _presentation.dispose();

        // A new instance replaces the edited one and _runs is rebuilt from it. The @After method
        // disposes this last instance.
        _presentation = new Presentation(_deck);
        _runs = Deck.runs(_presentation);
        Portion edited = _runs.get("Edited");
        assertTrue(edited.isBold());
        assertFalse(edited.isItalic());
        assertEquals(30, edited.getFontHeight());
        assertEquals("fr-FR", edited.getLanguage().toString());
        assertEquals("Edited Font", edited.getFontName());
        assertEquals("0000FF", color("Edited"));
        // Setting the font colour writes a solidFill, which must be the first child element of the
        // run's format element.
        assertEquals("solidFill", ((Element) edited.getPortionFormatElement().elements().get(0)).getName());
        assertEquals(UnderlineType.DBL.getId(), edited.getUnderline().getType());
        assertEquals(Color.RED, edited.getUnderline().getColor());
        assertTrue(edited.isStrike());
        assertTrue(edited.isAllCaps());
        assertEquals(-25, edited.getEscapement());
        assertFalse(edited.isNormalizeH());
        // The direction pins the value produced by Shadow.createDefaultShadow for the edited run.
        assertEquals("2700000", edited.getShadow().getDir());
        assertTrue(edited.getReflection().getXmlString().contains("endPos=\"40000\""));

        Portion explicit = _runs.get("Explicit");
        assertFalse(explicit.isDoubleStrike());
        assertFalse(explicit.isSmallCaps());
        assertNull(explicit.getShadow());
        assertEquals("http://example.org/new", explicit.getLink().getTarget());
        assertEquals("External", explicit.getLink().getTargetMode());
        assertEquals(Color.YELLOW, explicit.getUnderline().getColor());
        assertEquals("http://example.org/new", _runs.get("Link").getLink().getTarget());
        assertEquals("Tip", explicit.getLink().getTooltip());

        // The added run is found by its new text, and its paragraph is read back from it.
        Paragraph paragraph = _runs.get("Added").getParagraph();
        assertEquals("Added\n", paragraph.getText());
        assertTrue(paragraph.existsPprRtlAttr());
        // Alignment is checked in the raw saved slide part, where CENTER must be written as
        // algn="ctr".
        assertTrue(new String(Deck.parts(_deck).get("ppt/slides/slide1.xml"), "UTF-8").contains("algn=\"ctr\""));
    }
}
