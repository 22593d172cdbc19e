package org.brarimex.openxml3.presentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.XmlUtils;

/**
 * Reads shapes from a graphic frame's drawing document and caches one Shape per modelId, so
 * repeated lookups return the same instance and keep its state.
 */
class GraphicsFrameDrawing
{
    // Private data members.
    private GraphicsFrame      _graphicsFrame;
    private Element            _drawingElement;
    private Map<String, Shape>    _loadedShapes;
    
    // Constructors.
    
    /**
     * Class constructor.
     * 
     */
    public GraphicsFrameDrawing (GraphicsFrame graphicsFrame, Document drawingDocument)
    {
        _graphicsFrame  = graphicsFrame;
        _drawingElement = drawingDocument.getRootElement();
        _loadedShapes   = new HashMap<String, Shape>();
    }

    // Public methods.
    
    /**
     * Gets the shape instance associated to the specified model id.
     * 
     * @param modelId to search.
     * 
     * @return Shape instance. null if not found.
     */
    public Shape getShapeByModelId (final String modelId)
    {
        // Returns the cached shape if present. Otherwise it scans spTree/sp for the first sp whose
        // modelId equals the given id.
        Shape           shape      = null;
        Map<String, Shape> loadedShapes;

        loadedShapes = getLoadedShapes ();
        
        // Only shapes that were found are cached. An id with no shape rescans the drawing on every
        // call and returns null.
        if (!loadedShapes.containsKey (modelId))
        {
            Element drawingElement = getDrawingElement ();

           // Find all shapes in graphics frame.
            List<Element> shapeElements = XmlUtils.selectNodes (
                drawingElement, "spTree", "sp");
            Element shapeElement       = null;
            
            for (Element spElement : shapeElements)
            {
                String modelIdVal = spElement.attributeValue ("modelId");

                if (modelIdVal != null)
                {
                    if (modelIdVal.equals (modelId))
                    {
                        shapeElement = spElement;
                        // The first sp with a matching modelId wins. Later duplicates are never
                        // loaded.
                        break;
                    }
                }
            }
            
            if (shapeElement != null)
            {
                // The shape is bound to the frame's slide, not to the drawing document.
                shape = new Shape (getGraphicsFrame ().getSlide (), shapeElement);
                loadedShapes.put (modelId, shape);
            }
        }
        else
        {
            shape = loadedShapes.get (modelId);
        }
        
        return shape;
    }
    
    // Private methods.

    /**
     * Gets the current drawing element instance.
     * 
     * @return drawing element.
     */
    private Element getDrawingElement ()
    {
        return _drawingElement;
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
     * Gets the currently loaded shape map.
     * 
     * @return Map instance. Associates the shape model IDs with the shape instances.
     */
    private Map<String, Shape> getLoadedShapes ()
    {
        return _loadedShapes;
    }
}
