/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** One titled panel of a module's settings. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
