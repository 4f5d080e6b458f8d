/*
 * Renders HTML list items as plain text: each opening li tag writes "*", each closing one writes a
 * newline, and other tags are ignored.
 */
package lorlero.expert.apps.cache;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public final class ListItemTagHandler implements Html.TagHandler {
    @Override
    public final void handleTag(final boolean opening, final String tag,
            final Editable output, final XMLReader xmlReader) {
        if ("li".equals(tag)) {
            if (opening)
                output.append("*");
            else
                output.append("\n");
        }
    }
}
