/*
 * Relocates the macro's rendered body to a named target, taken from the target parameter or,
 * failing that, the first positional parameter. With server=true, the body is stored in the
 * Builder data under MoveTargetMacro.MOVE_CONTENT, keyed by the lower-cased target id, and nothing
 * is written in place. A movetarget with that id that renders afterwards returns the stored body.
 * Otherwise the body is wrapped in a div, and a script registers a copy task with BuilderEvents so
 * the browser moves it.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.zaldaria.confluence.builder.macros.menus.MenuBarMacro;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * {moveTo}
 * </p>
 * 
 * 
 */
public class MoveToMacro extends BuilderMacro {

	public boolean isInline() {
		return false;
	}

	public boolean hasBody() {
		return true;
	}

	public RenderMode getBodyRenderMode() {
		// The body is fully rendered before execute receives it, so both modes move finished HTML.
		return RenderMode.ALL;
	}

	private String renderJsMove(Map parameters, RenderContext renderContext, String body, String targetId) {
		StringBuffer output = new StringBuffer();

		boolean hidesource = !"false".equalsIgnoreCase((String) parameters.get("hidesource"));
		boolean showtarget = !"false".equalsIgnoreCase((String) parameters.get("showtarget"));

		// Outside a page context nothing is rendered, not even the body.
		if (renderContext instanceof PageContext) {
			//There can be multiple macros per page, keep a running id counter
			int id = 0;

			// The counter lives in the render context under MenuBarMacro's class name plus :id,
			// shared with any code using that key. The first such macro on a page gets
			// moveto-source1, the next moveto-source2, and so on.
			String sId = (String) renderContext.getParam(MenuBarMacro.class.getName() + ":id");
			if (sId != null) {
				id = Integer.valueOf(sId);
			}

			//Increase id
			id++;

			//Save the id back
			sId = String.valueOf(id);
			renderContext.addParam(MenuBarMacro.class.getName() + ":id", sId);

			//Generate id for the source node
			String sourceId = "moveto-source" + sId;

			//Output the content wrapper
			output.append("<div id='").append(sourceId).append("'");

			if (hidesource) {
				output.append(" style='display:none;'");
			}

			output.append(">").append(body).append("</div>");

			//Output the required js
			output.append("<script>BuilderEvents.addCopyTask({source:'").append(sourceId).append("',target:'").append(encodeJsString(targetId)).append("'");

			// hidesource and showtarget both default to true. With both on, the listeners object
			// holds a hidesource function and a showtarget function, separated by a comma.
			if (hidesource || showtarget) {
				output.append(",listeners:{");

				if (hidesource) {
					output.append("hidesource:function(){Visibility.setVisibility('").append(sourceId).append("',false);}");
				}

				if (showtarget) {
					if (hidesource) {
						output.append(", ");
					}
					output.append("showtarget:function(){Visibility.setVisibility('").append(encodeJsString(targetId)).append("',true);}");
				}

				output.append("}");
			}

			output.append("});").append("</script>");
		}

		return output.toString();
	}

	private static String encodeJsString(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < 128) && (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ' ')) {
				sb.append(c);
			}
			else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private String renderServerMove(RenderContext renderContext, String body, String targetId) {
		//Get the content map
		Map content = (Map) BuilderUtils.getBuilderData(renderContext, MoveTargetMacro.MOVE_CONTENT);
		// A new map is created only when none exists, and storing it back registers it. A later
		// move to the same target replaces the earlier body.
		if (content == null) {
			//We don't have, create it
			content = new HashMap();
		}

		//Update the content
		content.put(targetId.toLowerCase(), body);

		//Put it back
		BuilderUtils.setBuilderData(renderContext, MoveTargetMacro.MOVE_CONTENT, content);

		//DOne, dont output this body
		return "";
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		String targetId = (String) parameters.get("target");

		if (targetId == null) {
			targetId = (String) parameters.get("0");
			if (targetId == null) {
				throw new MacroException("A target is required");
			}
		}

		boolean serverSide = "true".equalsIgnoreCase((String) parameters.get("server"));
		if (serverSide) {
			//Handle server side move
			return renderServerMove(renderContext, body, targetId);
		}
		else {
			//Handle DOM move
			return renderJsMove(parameters, renderContext, body, targetId);
		}
	}
}
