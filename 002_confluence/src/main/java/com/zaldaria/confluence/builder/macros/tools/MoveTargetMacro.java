package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>{movetarget}</p>
 * 
 * <p>For use with moveto, acts as a marker for where content should be moved.</p>
 *
 */
public class MoveTargetMacro extends BuilderMacro {
    /** Context data storage id */
    public static final String MOVE_TARGETS = "com.zaldaria.confluence.builder.movetargets";
    public static final String MOVE_CONTENT = "com.zaldaria.confluence.builder.movecontent";
    
    //------------------------------------------------------------------------
    // Configuration
    
    public boolean hasBody() {
        return false;
    }
    
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }
    
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        String id = (String)parameters.get("0");
        
        if (id == null) {
            throw new MacroException("A move-id is required");
        }
        
        id = id.toLowerCase();
        
        //Check if we have content for this id.
        Map content = (Map)BuilderUtils.getBuilderData(renderContext, MOVE_CONTENT);
        
        if ((content != null) && (content.containsKey(id))) {
            //Content was already moved here server side, return it immediately
            return (String) content.get(id);
        }
        else {
            //Build up a unique identifier
            String replacementId = "%%" + UUID.randomUUID().toString() + "%%";
            
            //Get the registered targets
            Map targets = (Map)BuilderUtils.getBuilderData(renderContext, MOVE_TARGETS);
            if (targets == null) {
                //Create a new map
                targets = new HashMap();
                BuilderUtils.setBuilderData(renderContext, MOVE_TARGETS, targets);
            }
            
            if (!targets.containsKey(id)) {
                targets.put(id, new ArrayList());
            }
            
            //Add the replacement token
            ((List)targets.get(id)).add(replacementId);
            
            return replacementId;
        }
    }
}
