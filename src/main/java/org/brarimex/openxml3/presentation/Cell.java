/*
 * Wraps one table cell element with its row and column index, and walks the paragraphs of the
 * cell's text body with a PresentationVisitor. Each paragraph is created with this cell as its
 * owner and no shape. accept returns false as soon as a stop code is seen, which lets the caller
 * end its own walk. The first- and last-column flags start false and change only through their
 * setters.
 */
package org.brarimex.openxml3.presentation;

import java.util.List;

import org.dom4j.Element;

public class Cell {

    private Row _row;
    private Element _cellElement;

    private int _column;

    private boolean _lastColumn;
    private boolean _firstColumn;

    Cell(Row row, Element cellElement, int column) {
        _row = row;
        _cellElement = cellElement;
        _column = column;

        setLastColumn(false);
        setFirstColumn(false);
    }

    public int getColumn() {
        return _column;
    }

    public Row getRow() {
        return _row;
    }

    private Element getCellElement() {
        return _cellElement;
    }

    /**
     * Walks the p children of the cell's txBody, so the cell must have a txBody child. The
     * CONTINUE, SKIP and STOP visitor codes work as they do for slide shapes.
     */
    @SuppressWarnings("unchecked")
    private boolean iterateParagraphs(PresentationVisitor visitor, BaseSlide slide) throws Exception {

        Element cellElement = getCellElement();

        Element textBody = cellElement.element("txBody");

        // Only direct p children of txBody are visited, in document order; a txBody with none
        // returns true at once.
        List<Element> paragraphElements = textBody.elements("p");
        for (Element paragraphElement : paragraphElements) {

            // The null argument marks a paragraph that belongs to a table cell rather than to a
            // shape.
            Paragraph paragraph = new Paragraph(this, null, paragraphElement);

            switch (visitor.visitParagraphStart(paragraph)) {
                case VisitorAction.CONTINUE:
                    if (!paragraph.accept(visitor, slide)) {
                        return false;
                    }
                    break;
                case VisitorAction.SKIP:
                    continue;
                case VisitorAction.STOP:
                    return false;
                default:
                    break;
            }

            // Only STOP from the end call stops the walk.
            switch (visitor.visitParagraphEnd(paragraph)) {
                case VisitorAction.STOP:
                    return false;
                default:
                    continue;
            }
        }

        return true;
    }

    /**
     * The slide is passed down so paragraphs can reach slide-level data while being visited.
     */
    protected boolean accept(PresentationVisitor visitor, BaseSlide slide) throws Exception {
        return iterateParagraphs(visitor, slide);
    }

    protected boolean isFirstColumn() {
        return _firstColumn;
    }

    protected boolean isLastColumn() {
        return _lastColumn;
    }

    protected void setFirstColumn(boolean firstColumn) {
        _firstColumn = firstColumn;
    }

    protected void setLastColumn(boolean lastColumn) {
        _lastColumn = lastColumn;
    }
}
