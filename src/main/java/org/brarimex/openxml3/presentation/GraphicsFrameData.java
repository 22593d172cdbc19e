package org.brarimex.openxml3.presentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * Ties one graphic frame's data document to its optional drawing document. Each data point (pt) is
 * visited either through its own paragraphs or through the drawing shape it is presented in.
 */
class GraphicsFrameData
{
    // Private data members.
    private GraphicsFrame      _graphicsFrame;
    private GraphicsFrameDrawing _drawing;
    private Element            _dataElement;

    // Constructors.

    /**
     * Class constructor.
     */
    public GraphicsFrameData (GraphicsFrame graphicsFrame, 
    		Document dataDocument, 
    		GraphicsFrameDrawing drawing)
    {
        _graphicsFrame = graphicsFrame;
        // Only the root element is kept. All later lookups (ptLst, cxnLst) start from it.
        _dataElement   = dataDocument.getRootElement();
        _drawing=drawing;
    }
    

    /**
     * Gets the drawing linked to this graphic frame.
     * 
     * @return drawing instance.
     */
    private GraphicsFrameDrawing getDrawing ()
    {
        return _drawing;
    }

    /**
     * Gets the shape of the drawing document that presents the specified data point.
     */
    private Shape getDrawingShape(Element ptElement,List<Element> ptElements)
    {
    	// Returns the first drawing shape reached through a "presOf" connection from this point's
    	// modelId, or null if no connection leads to an existing shape.
    	Shape shape = null;
        // Find the drawing shape connected to this data point.
        String modelId = ptElement.attributeValue("modelId");
        if(modelId !=null)
        {
        	
        	Element dataElement= getDataElement();
        	Element connectionListElement = dataElement.element("cxnLst");
        	if(connectionListElement !=null)
        	{
        		// Only connections selected by this point's modelId as srcId are considered, so
        		// each point resolves to its own presentation shape.
        		List<Element> connectionElements = XmlUtils.selectNodes(connectionListElement, "cxn", "srcId", modelId, true);
        		
        		for(Element connectionElement:connectionElements)
        		{
        			if( connectionElement.attributeValue("type") !=null)
        			{
        				if("presOf".equals( connectionElement.attributeValue("type")))
        				{
        					String destId = connectionElement.attributeValue("destId");
        					if(destId !=null)
        					{
        						String destOrd =connectionElement.attributeValue("destOrd");
        						if(destOrd!=null)
        						{
        							// destOrd must be an integer string. Any other text throws
        							// NumberFormatException here.
        							int destOrdInt=Integer.parseInt(destOrd);
        							GraphicsFrameDrawing drawing = getDrawing ();
        							if (drawing != null)
        							{
        								shape = drawing.getShapeByModelId(destId);
        								if(shape !=null)
        								{
        									// Several points can share one drawing shape, each at
        									// its own destOrd. The paragraph-count map is built
        									// only for such shared shapes.
        									if(moreFrameInOneDrawingShape(destId, connectionListElement))
        									{
        										// The drawing caches Shape instances, so every point
        										// sharing this shape sees the same object. The map
        										// is computed once, but destOrd is overwritten for
        										// each point that resolves to it.
        										if(shape.isSavedPtMap() == false)
        										{
        											// The map is keyed by destOrd over all points
        											// connected to destId. The current destOrd is not
        											// used to build it.
        											shape.setPtParagraphCounts(paragraphsMapInDrawingShape(destId, connectionListElement, ptElements,destOrdInt));
        										}
        										shape.setDestOrd(destOrdInt);
        										shape.setSavedPtMap(true);
        									}
        									// The first matching connection wins. Later
        									// connections for the same srcId are ignored.
        									return shape;
        								}
        							}
        						}

        					}
        				}

        			}


        		}
        	}
        	
        }
        return shape;
    }
    
    /**
     * Gets the graphic frame related to this object.
     * 
     * @return GraphicFrame instance.
     */
    private GraphicsFrame getGraphicsFrame ()
    {
        return _graphicsFrame;
    }
    
    /**
     * Iterates this data document.
     * 
     * @param visitor to use.
     * @param slide to use.
     * 
     * @return true to continue iterating the document, false otherwise.
     */
    private boolean iterateData (
        final PresentationVisitor visitor,
        final BaseSlide           slide,
        boolean                   readOnly)
        throws Exception
    {
        Element    dataElement;
        Element    ptListElement;
        List<Element> ptList;

        dataElement   = getDataElement ();
        ptListElement = dataElement.element ("ptLst");
        // Points that carry a type attribute are skipped. Only points without one are visited.
        ptList        = XmlUtils.selectNodesWithoutAttribute (ptListElement, "type");
        
        for (Element ptElement : ptList) // pt loop
        {
        	
        	List<Element> paragraphElements = XmlUtils.selectNodes(ptElement, "t","p");
        	
            Shape      drawingShape; //shape from drawing.xml
            List<Paragraph> relatedParagraphs  = null; //paragraphs from drawing.xml

            // The whole point list is passed so a shared drawing shape can count the paragraphs of
            // every point that feeds it.
            drawingShape = getDrawingShape(ptElement, ptList);

            if (drawingShape != null)
            {
            	List<Element> portionElements = XmlUtils.selectNodes(ptElement, "t","p","r");
            	// A point with a drawing shape but no text runs is skipped entirely: neither its
            	// paragraphs nor the shape are visited.
            	if(portionElements.isEmpty() == false)
            	{
            		if(readOnly)
            		{            			
            			// In read-only mode the drawing shape is visited instead of the data
            			// paragraphs.
            			if (!iterateShape(drawingShape,  visitor, slide,readOnly))
            			{
            				return false;
            			}
            		}
            		else
            		{
                        // Save reference to paragraphs for matching shape.
                        relatedParagraphs = drawingShape.getParagraphs ();
                        //visit ordinary paragraph                        
                        if (!iterateParagraphs(visitor, slide, paragraphElements, relatedParagraphs))
                        {
                            return false;
                        }
            		}                	
            	}
            	
            }
            else
            {
                // Without a drawing shape relatedParagraphs is still null, so the paragraphs are
                // visited with no related drawing paragraph.
                if (!iterateParagraphs(visitor, slide, paragraphElements, relatedParagraphs))
                {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Iterates graphic frame paragraphs.
     * 
     * @param visitor to use.
     * @param slide to use.
     * @param paragraphElements to iterate.
     * @param relatedParagraphs paragraphs available from Drawing xml files related to this data xml file.
     * 
     * @return true to continue iterating the document, false otherwise.
     */
    private boolean iterateParagraphs (
        final PresentationVisitor visitor,
        final BaseSlide           slide,
        final List<Element>       paragraphElements,
        final List<Paragraph>     relatedParagraphs)
        throws Exception
    {
        // Iterate over graphic frame paragraphs.
        for (int i=0; i < paragraphElements.size(); i++)
        {
            // Paragraph i of the data point is paired by index with paragraph i of the related
            // drawing shape.
            Paragraph paragraph = new Paragraph (
                null,
                getGraphicsFrame (),
                paragraphElements.get (i));

            if (relatedParagraphs != null)
            {
                // Precondition: the drawing shape has at least as many paragraphs as the data
                // point. Otherwise get(i) throws IndexOutOfBoundsException.
                paragraph.setRelatedParagraph (relatedParagraphs.get (i));
            }

            switch (visitor.visitParagraphStart (paragraph))
            {
                // CONTINUE falls through into default: the paragraph is visited and then
                // visitParagraphEnd runs. Any other value outside SKIP and STOP runs only
                // visitParagraphEnd.
                case VisitorAction.CONTINUE:
                    if (!paragraph.accept (visitor, slide))
                    {
                        return false;
                    }
                default:
                    switch (visitor.visitParagraphEnd (paragraph))
                    {
                        case VisitorAction.STOP:
                            return false;
                    }
                    break;

                // SKIP skips both the paragraph contents and visitParagraphEnd.
                case VisitorAction.SKIP:
                    break;

                case VisitorAction.STOP:
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Iterates the specified drawing shape.
     * 
     * @param shape to iterate.
     * @param visitor to use.
     * @param slide to use.
     * @param readOnly whether the shape is visited read only.
     * 
     * @return true to continue iterating the document, false otherwise.
     */
    private boolean iterateShape (
        Shape			  shape,
        final PresentationVisitor visitor,
        final BaseSlide           slide,
        boolean                   readOnly)
        throws Exception
    {
        // CONTINUE falls through to SKIP's break. visitShapeEnd therefore runs after both, while
        // STOP stops before it.
        switch (visitor.visitShapeStart (shape))
        {
	        case VisitorAction.CONTINUE:
	            if (!shape.accept (visitor, slide, readOnly))
	            {
	                return false;
	            }
	        case VisitorAction.SKIP:
	            break;
	
	        case VisitorAction.STOP:
	            return false;
        }

        switch (visitor.visitShapeEnd (shape))
        {
	        case VisitorAction.STOP:
	            return false;
        }
        
        return true;
    }    
    
    /**
     * True when any connection to destId has a destOrd other than "0", meaning more than one point
     * is presented in that drawing shape.
     */
    private boolean moreFrameInOneDrawingShape(String destId,Element connectionListElement)
    {
		List<Element> cxnElements = XmlUtils.selectNodes(connectionListElement, "cxn", "destId", destId, true);
		
		for(Element element: cxnElements)
		{
			String destOrd = element.attributeValue("destOrd");
			if(destOrd != null && destOrd.equals("0") == false)
			{
				return true;
			}
			
		}
    	
    	return false;
    }
    /**
     * Maps each presOf connection's destOrd to the paragraph count of the point whose modelId is
     * the connection's srcId. Example: connections with destOrd 0 and 1, from points with 2
     * and 3 paragraphs, give {0=2, 1=3}.
     */
    private Map<Integer,Integer> paragraphsMapInDrawingShape(String destId,Element connectionListElement,List<Element> ptElements, int destOrdInt)
    {
    	Map<Integer,Integer> ptParagraphCounts = new HashMap<Integer,Integer>();
    	List<Element> cxnElements = XmlUtils.selectNodes(connectionListElement, "cxn", "destId", destId, true);
		for(Element element: cxnElements)
		{
			if(element.attributeValue("type") !=null)
			{
				if("presOf".equals(element.attributeValue("type")))
				{
					String ptId=element.attributeValue("srcId");
					String destOrd =element.attributeValue("destOrd");
					for(int i=0;i<ptElements.size();i++)
					{
						Element ptElement = ptElements.get(i);
						if(ptElement.attributeValue("modelId").equals(ptId))
						{
							List<Element> paragraphElements = XmlUtils.selectNodes(ptElement, "t","p");
							ptParagraphCounts.put(Integer.parseInt( destOrd ),paragraphElements.size());
						}					
					}
					
				}
			}		
		}
    	return ptParagraphCounts;
    }

    // Protected methods.
    
    /**
     * Performs the visitor actions on this Data object.
     * <p>
     * 
     * This method performs the following actions:<br>
     * Iterate this graphic frame shapes and accept the visitor.
     * 
     * @param visitor to use.
     * 
     * @return true to continue iterating the object, false otherwise.
     */
    protected boolean accept (final PresentationVisitor visitor, boolean readOnly)
        throws Exception
    {
        // Visiting runs against the slide that owns the graphic frame.
        return iterateData (visitor, getGraphicsFrame ().getSlide (),readOnly);
    }
    
    /**
     * Gets the data element related to this object.
     * 
     * @return instance.
     */
    protected Element getDataElement ()
    {
        return _dataElement;
    }
}
