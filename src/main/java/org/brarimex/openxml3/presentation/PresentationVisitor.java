package org.brarimex.openxml3.presentation;

/**
 * Default visitor for presentation elements.
 * 
 * Each visit method returns 0 to continue with the child elements, 1 to skip the children of the current element,
 * or 2 to stop the iteration.
 */
public abstract class PresentationVisitor
{
    public PresentationVisitor()
    {
    }

    public int visitCellEnd(Cell cell) throws Exception
    {
        return 0;
    }

    public int visitCellStart(Cell cell) throws Exception
    {
        return 0;
    }

    public int visitMasterSlideEnd(MasterSlide masterSlide) throws Exception
    {
        return 0;
    }

    public int visitMasterSlideStart(MasterSlide masterSlide) throws Exception
    {
        return 0;
    }

    /**
     * These two methods declare no checked exceptions, so overrides cannot throw them.
     */
    public int visitNotesMasterSlideEnd(NotesMasterSlide notesMasterSlide)
    {
        return 0;
    }

    public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide)
    {
        return 0;
    }

    public int visitNotesSlideEnd(NotesSlide notesSlide) throws Exception
    {
        return 0;
    }

    public int visitNotesSlideStart(NotesSlide notesSlide) throws Exception
    {
        return 0;
    }

    public int visitParagraphEnd(Paragraph paragraph) throws Exception
    {
        return 0;
    }

    public int visitParagraphStart(Paragraph paragraph) throws Exception
    {
        return 0;
    }

    public int visitPortion(Portion portion) throws Exception
    {
        return 0;
    }

    /**
     * Presentation.accept ignores this return value. It is not called when visitPresentationStart
     * returns 1 or 2.
     */
    public int visitPresentaionEnd(Presentation presentation) throws Exception
    {
        return 0;
    }

    public int visitPresentationStart(Presentation presentation) throws Exception
    {
        return 0;
    }

    /**
     * Row treats 1 from visitCellEnd the same as 0; only 2 stops.
     */
    public int visitRowEnd(Row row) throws Exception
    {
        return 0;
    }

    public int visitRowStart(Row row) throws Exception
    {
        return 0;
    }

    public int visitShapeEnd(Shape shape) throws Exception
    {
        return 0;
    }

    public int visitShapeStart(Shape shape) throws Exception
    {
        return 0;
    }

    public int visitSlideEnd(Slide slide) throws Exception
    {
        return 0;
    }

    public int visitSlideStart(Slide slide) throws Exception
    {
        return 0;
    }

    public int visitTableEnd(Table table) throws Exception
    {
        return 0;
    }

    public int visitTableStart(Table table) throws Exception
    {
        return 0;
    }
    
    /**
     * Package-private, so only visitors in this package can override the layout visits.
     */
    int visitLayoutSlideEnd(LayoutSlide layoutSlide) throws Exception
    {
        return 0;
    }
    
    int visitLayoutSlideStart(LayoutSlide layoutSlide) throws Exception
    {
        return 0;
    }
}
