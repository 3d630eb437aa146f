// Stand-in for another plug-in's table macros (table, tr, td), which the host's renderer holds so
// that the builder's default layouts can lay out their panels: each renders its body inside the
// HTML element of its name, with its parameters as the element's attributes.
package host;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;

import java.util.Map;

public class TableMacro extends BaseMacro {
    private final String element;

    public TableMacro(String element) { this.element = element; }

    public boolean hasBody() { return true; }

    public String execute(Map parameters, String body, RenderContext renderContext) {
        StringBuilder out = new StringBuilder("<").append(element);
        for (Map.Entry<?, ?> param : ((Map<?, ?>) parameters).entrySet()) {
            String name = (String) param.getKey();
            // Only named parameters are attributes, not the raw text or an unnamed value.
            if (name.matches("[A-Za-z][\\w-]*")) {
                out.append(' ').append(name).append("=\"").append(GeneralUtil.htmlEncode((String) param.getValue())).append('"');
            }
        }
        return out.append('>').append(body).append("</").append(element).append('>').toString();
    }
}
