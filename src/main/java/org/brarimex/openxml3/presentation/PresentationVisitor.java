/*
 * Base visitor whose every hook returns VisitorAction.CONTINUE, so a subclass overrides only the
 * start and end hooks it needs. Presentation and Row call these hooks in nested start and end
 * pairs and act on the returned code. How SKIP is handled depends on the caller: Row treats SKIP
 * from visitCellEnd like CONTINUE, while the Presentation iterators do not save a part whose end
 * hook returns SKIP.
 */
package org.brarimex.openxml3.presentation;

/**
 * Default visitor for presentation elements.
 * 
 * Each visit method returns VisitorAction.CONTINUE to continue with the child elements, VisitorAction.SKIP to skip
 * the children of the current element, or VisitorAction.STOP to stop the iteration.
 */
public abstract class PresentationVisitor
{
    public PresentationVisitor()
    {
    }

    public int visitCellEnd(Cell cell) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitCellStart(Cell cell) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitMasterSlideEnd(MasterSlide masterSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitMasterSlideStart(MasterSlide masterSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    /**
     * The two notes-master hooks declare no checked exceptions, so their overrides cannot throw
     * any, unlike the other hooks.
     */
    public int visitNotesMasterSlideEnd(NotesMasterSlide notesMasterSlide)
    {
        return VisitorAction.CONTINUE;
    }

    public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide)
    {
        return VisitorAction.CONTINUE;
    }

    public int visitNotesSlideEnd(NotesSlide notesSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitNotesSlideStart(NotesSlide notesSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitParagraphEnd(Paragraph paragraph) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitParagraphStart(Paragraph paragraph) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitPortion(Portion portion) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    /**
     * Presentation.accept ignores this return value. It is not called when visitPresentationStart
     * returns SKIP or STOP.
     */
    public int visitPresentaionEnd(Presentation presentation) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    /**
     * Only CONTINUE makes Presentation.accept walk the parts; SKIP and STOP end the walk before
     * visitPresentaionEnd.
     */
    public int visitPresentationStart(Presentation presentation) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    /**
     * Row treats SKIP from visitCellEnd the same as CONTINUE; only STOP stops.
     */
    public int visitRowEnd(Row row) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitRowStart(Row row) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitShapeEnd(Shape shape) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitShapeStart(Shape shape) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitSlideEnd(Slide slide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitSlideStart(Slide slide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitTableEnd(Table table) throws Exception
    {
        return VisitorAction.CONTINUE;
    }

    public int visitTableStart(Table table) throws Exception
    {
        return VisitorAction.CONTINUE;
    }
    
    /**
     * Package-private: only visitors in this package can override the layout hooks. A same-named
     * method in a subclass elsewhere does not override them, so these calls return CONTINUE there.
     */
    int visitLayoutSlideEnd(LayoutSlide layoutSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }
    
    int visitLayoutSlideStart(LayoutSlide layoutSlide) throws Exception
    {
        return VisitorAction.CONTINUE;
    }
}
