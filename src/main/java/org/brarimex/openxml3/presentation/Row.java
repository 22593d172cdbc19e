/*
 * Wraps one table row element and feeds its cells to a visitor. accept walks the row's tc children
 * in document order and wraps each as a Cell with its zero-based column index and first and last
 * column flags. For each cell it calls visitCellStart, the cell's own accept, then visitCellEnd. A
 * false result tells the caller to stop the whole walk. The first and last row flags start false
 * and change only through the protected setters.
 */
package org.brarimex.openxml3.presentation;

import java.util.List;

import org.dom4j.Element;

public class Row
{
    private Table _table;
    
    private Element _rowElement;
    
    /**
     * Stored as the caller passes it; it is not derived here.
     */
    private int _rowNumber;
    
    private boolean _lastRow;
    
    private boolean _firsRow;

    protected Row(Table table, Element rowElement, int rowNumber)
    {
        this._table = table;
        this._rowElement = rowElement;
        this._rowNumber = rowNumber;
        setLastRow(false);
        setFirsRow(false);
    }
    
    public int getRowNumber()
    {
        return _rowNumber;
    }
    
    public Table getTable()
    {
        return _table;
    }
    
    private Element getRowElement()
    {
        return _rowElement;
    }
    
    /**
     * Returns false when the visitor stops, either with STOP from a cell visit or a false cell
     * accept, so the caller stops too. true lets the table go on.
     */
    private boolean iterateCells(PresentationVisitor visitor, BaseSlide slide) throws Exception
    {
        Element rowElement = getRowElement();
        List<Element> cellElements = rowElement.elements("tc");
 
        // With three cells, index 0 gets the first-column flag and index 2 the last; an empty row
        // makes no visitor calls and returns true.
        int columns = cellElements.size();
        
        for (int columnIndex = 0 ; columnIndex < columns; columnIndex++)
        {
            Element cellElement = cellElements.get(columnIndex);
            // Each Cell holds this row and its zero-based column index.
            Cell cell = new Cell(this, cellElement, columnIndex);
            
            // A single cell is both the first and the last column.
            if (columnIndex == 0)
            {
                cell.setFirstColumn(true);
            }
            if (columnIndex == columns - 1)
            {
                cell.setLastColumn(true);
            }
            
            switch (visitor.visitCellStart(cell))
            {
            case VisitorAction.CONTINUE:
                if (!cell.accept(visitor, slide))
                {
                    return false;
                }
                break;
            case VisitorAction.SKIP:
                // Skipping with SKIP also skips visitCellEnd for this cell.
                continue;
            case VisitorAction.STOP:
                return false;
            }

            switch (visitor.visitCellEnd(cell))
            {
            case VisitorAction.CONTINUE:
            case VisitorAction.SKIP:
                break;
            case VisitorAction.STOP:
                return false;
            }

        }
        
        return true;
    }
    
    protected boolean accept(PresentationVisitor visitor, BaseSlide slide) throws Exception
    {
        // The slide is passed through to each cell's accept unchanged.
        return iterateCells(visitor, slide);
    }

    protected boolean isFirsRow()
    {
        return _firsRow;
    }

    protected boolean isLastRow()
    {
        return _lastRow;
    }

    protected void setFirsRow(boolean firsRow)
    {
        this._firsRow = firsRow;
    }

    protected void setLastRow(boolean lastRow)
    {
        this._lastRow = lastRow;
    }
}
