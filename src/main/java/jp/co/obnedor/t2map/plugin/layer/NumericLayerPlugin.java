/*
 * Abstract Swing layer that plots the values of each record's "number" event along the time axis
 * against a vertical scale. initLayer parses the dataset into NumericRecordPlot objects, links
 * each plot to its neighbours' values and tracks the overall minimum and maximum in minH and maxH,
 * which are also stored on the node as the full-data scale. At paint time drawBackground draws the
 * scale and paintLayer asks each plot to paint itself within minH..maxH. Which bounds are used
 * depends on the scale mode kept on the node: "DefaultScale", "RangeScale" or "InputScale". Popup
 * menu actions, drawScale and rangeScaleFileter all rewrite minH and maxH, so the most recent
 * writer decides the scale. Subclasses supply getPlotSize and the concrete paint of each plot.
 */
package jp.co.obnedor.t2map.plugin.layer;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapDialog;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.UTMPoint;
import jp.co.obnedor.t2map.layer.LayerPopupMenu;
import jp.co.obnedor.t2map.layer.ScaleBar;
import jp.co.obnedor.t2map.layer.TimeDurationSelector;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.NumericMeasurePlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NumericLayerPlugin extends LayerPlugin {
    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(PlotChartLayerPlugin.class);

    /**
     * Supplies the localized labels for the menu items and the input dialog, using T2Map.LOCALE.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(NumericLayerPlugin.class, T2Map.LOCALE);

    @Override
    public void initLayer() {
        // Plots and bounds are built first, then the scale items are appended to the base menu
        // from getMenu, and that menu becomes the layer's popup.
        parseRecord(dataset, data);
        popupMenu = createScaleMenu(getMenu());
    }

    @Override
    public void showPopupMenu(MouseEvent e) {
        // The pixel x is converted to a Julian value over the axis's current range, so the
        // measurement submenu is shown only when the click falls inside the selected duration;
        // yMeasure is created in initLayer, so that must run before any popup is shown.
        yMeasure.setVisible(getTimeDurationSelector().isOnSelected(pixelToJulian(e.getX(), data.getCurrentMin(), data.getCurrentMax())));
        super.showPopupMenu(e);
    }

    /**
     * Topnode Set minimum and maximum values
     *
     * @param dataset Dataset to be parsed
     * @param data
     */
    private void parseRecord(DatasetIF dataset, TimeAxisIF data) {

        // Get the record inside the data set
        Record[] records = dataset.getRecords();

        // Counts the values accepted so far; when it is 0, setMinHandMaxH resets both bounds to
        // the first value instead of comparing.
        int NumberNum = 0;
        NumericRecordPlot prev = null;
        for (int i = 0; i < records.length; i++) {

            // Gets the event inside the record
            Event[] events = records[i].getEvents();
            for (int j = 0; j < events.length; j++) {
                // Events that are null or have no name are skipped here, so they never reach the
                // name comparison.
                if (events[j] == null || events[j].getName() == null) {
                    continue;
                }

                // Number section
                if (events[j].getName().equals("number")) {
                    // An empty data string adds neither a plot nor a bound; non-numeric text makes
                    // Float.parseFloat throw NumberFormatException, which this method does not
                    // catch.
                    if (!events[j].getData().equals("")) {

                        setMinHandMaxH(NumberNum, Float.parseFloat(events[j].getData()));
                        NumberNum++;
                        NumericRecordPlot rp = (NumericRecordPlot) createRecordPlot(records[i], data);
                        // Neighbour values are linked in record order: the new plot gets the
                        // previous value and the previous plot gets this one. The first plot's
                        // previous value and the last plot's next value stay 0.0, and doPaint
                        // compares against them.
                        if (prev != null) {
                            rp.setPreviouseNumberVal(prev.getNumberVal());
                            prev.setNextNumberVal(rp.getNumberVal());
                        }
                        prev = rp;
                        // Each plot goes into both sets, and paintLayer takes the size of
                        // treeSetMin as the total plot count.
                        treeSetMin.add(rp);
                        treeSetMax.add(rp);
                    }
                    continue;
                }
            }
        }

        // The full-data range is saved on the node so that the "all data" menu item can restore it
        // later; with no number events the saved values are whatever minH and maxH already held
        // (0.0 initially).
        node.setScaleMin(minH);
        node.setScaleMax(maxH);
    }

    protected abstract int getPlotSize();

    /**
     * Scale bar drawing
     *
     * @param g
     */
    private void drawScale(Graphics g) {
        // The range bounds are recomputed before the scale and the plots are painted, so both
        // use the same scale in this pass.
        if (node.getSelectScale().equals("RangeScale")) {
            // In RangeScale mode the bounds are recomputed from the plots currently yielded by
            // getProcRecordPlot before the scale is drawn, so the scale and the plots use the same
            // range in this pass.
            rangeScaleFileter();
        }

        // Scale draw scale line
        g.setColor(Color.lightGray);
        // The plot frame spans from x=25 to 25 pixels short of the layer's right edge, and from
        // the height insets down to the height minus those insets.
        int w = getWidth() - 25;
        int h = getHeight() - getHeightInsets();
        if (node.getBorderSelect()) {
            // The two ScaleBar calls differ only in their ninth argument: 25 when supplementary
            // lines are on, the frame's right edge w when they are off.
            ScaleBar.drawScale(15, 0, minH, maxH, getHeightInsets(), h, 25, getHeight(), 25, g);

        } else {
            // Status 1 is set by the dialog's apply button and 2 by its cancel button, so after a
            // cancel the entered bounds are no longer reapplied here, and minH and maxH keep
            // whatever values they last held.
            if (node.getSelectScale().equals("InputScale") && node.getButtonScaleSts() == 1) {
                minH = node.getInputMin();
                maxH = node.getInputMax();
            }
            ScaleBar.drawScale(15, 0, minH, maxH, getHeightInsets(), h, 25, getHeight(), w, g);
        }
        // Draws the top, bottom and right edges of the plot frame.
        g.drawLine(25, getHeightInsets(), w, getHeightInsets());
        g.drawLine(25, h, w, h);
        g.drawLine(w, getHeightInsets(), w, h);
    }

    /**
     * Max min record fillter
     */
    private void rangeScaleFileter() {

        // Uses the same min/max rule as parseRecord but only over the processed plots; if the
        // iterator yields nothing, minH and maxH are left unchanged.
        int NumberNum = 0;
        // 表示されているレコードより有効範囲を重複しているものから抽出
        Iterator<RecordPlot> obj = getProcRecordPlot();

        while (obj.hasNext()) {
            NumericRecordPlot plot = (NumericRecordPlot) obj.next();

            setMinHandMaxH(NumberNum, plot.numberVal);
            NumberNum++;
        }
    }

    /**
     * Determine the maximum and minimum value of value (numberVal)
     *
     * @param numberPos
     * @param numberVal
     */
    protected void setMinHandMaxH(int numberPos, float numberVal) {

        // Initialization
        if (numberPos == 0) {
            // The first value sets both bounds, and later values only widen them. Example: 3, 7, 5
            // gives min 3 and max 7, and the 5 changes nothing. When all values are equal, the
            // second one lifts max by 1.1 (5, 5 gives 5..6.1), so the range is never zero height;
            // getPositionY divides by maxH - minH.
            this.minH = numberVal;
            this.maxH = numberVal;
        } else if (numberVal > maxH) {
            this.maxH = numberVal;
        } else if (numberVal < minH) {
            this.minH = numberVal;
        } else if (numberVal == this.maxH && numberVal == this.minH) {
            this.minH = numberVal;
            this.maxH = this.minH + 1.1f;
        }
    }
    /**
     * These are the current vertical bounds passed to every plot's paint and to ScaleBar.
     */
    protected float minH = 0.0f;
    protected float maxH = 0.0f;
    private float selectMax = 0.0f;
    private float selectMin = 0.0f;


    /**
     * Follows the same rule as setMinHandMaxH for selectMin and selectMax, except that equal
     * values leave the two bounds equal instead of widening them.
     */
    public void setSelectMaxMinH(int numberPos, float numberVal) {

        if (numberPos == 0) {
            this.selectMin = numberVal;
            this.selectMax = numberVal;
        } else if (numberVal > selectMax) {
            this.selectMax = numberVal;
        } else if (numberVal < selectMin) {
            this.selectMin = numberVal;
        } else if (numberVal == this.selectMax && numberVal == this.selectMin) {
            this.selectMin = numberVal;
            this.selectMax = this.selectMin;
        }
    }
    /**
     * This is the measurement submenu; showPopupMenu toggles its visibility on each popup.
     */
    private JMenu yMeasure = null;

    /**
     * Popup Menu
     *
     * @param menu
     * @return
     */
    private LayerPopupMenu createScaleMenu(LayerPopupMenu menu) {
        // Appended in this order: separator, measurement submenu, supplementary-line toggle, scale
        // mode submenu and graph type submenu.
        JSeparator separator = new JSeparator();
        menu.add(separator); // ---
        PluginManager pluginManager = T2Map.getPluginManager();
        ArrayList<Hashtable<String, String>> plugins = null;

        yMeasure = new JMenu(rmgr.getString("numeric.measure"));
        // One menu item per registered NumericMeasurePlugin entry, labelled by its "name" value;
        // its "class" value is captured to instantiate the plugin on each click.
        plugins = pluginManager.getPlugins("NumericMeasurePlugin");
        for (int i = 0; i < plugins.size(); i++) {
            Hashtable<String, String> plugin = plugins.get(i);
            String name = plugin.get("name");
            final String clazz = plugin.get("class");
            JMenuItem measureHeightItem = new JMenuItem(name);
            measureHeightItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    TimeDurationSelector timeDurationSelector = getTimeDurationSelector();
                    // The selector takes focus at the popup position; a null result means no
                    // duration is there, and no dialog is opened.
                    BigDecimal[] se = timeDurationSelector.setFocus(popupPosX);
                    timeDurationSelector.repaint();

                    if (se != null) {

                        Record[] records = dataset.getRecords();
                        NumericMeasurePlugin plugin = null;
                        try {
                            // A fresh plugin instance is created for every click; if creation
                            // fails, the error is logged and the click does nothing.
                            plugin = (NumericMeasurePlugin) T2Map.pluginManager.newInstance(clazz);
                        } catch (PluginManagerException e1) {
                            log.fatal(e1.getMessage(), e1);
                            return;
                        }
                        // The plugin receives all of the dataset's records, together with the
                        // first two values returned by setFocus as its bounds.
                        plugin.showDialog(records, null, se[0], se[1], getParent(), timeDurationSelector);
                    }
                }
            });
            yMeasure.add(measureHeightItem);
        }

        menu.add(yMeasure);

        // Supplementary line transfer
        final JMenuItem borderScale = new JMenuItem();
        menu.add(borderScale);
        // The initial label mirrors the node's current supplementary-line state.
        if (node.getBorderSelect()) {
            // ON
            borderScale.setText(rmgr.getString("supplementary.line.on"));
        } else {
            // OFF
            borderScale.setText(rmgr.getString("supplementary.line.off"));
        }
        borderScale.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Flips the node flag and its label, then paints immediately through
                // paintComponent with the component's current Graphics.
                if (node.getBorderSelect()) {
                    node.setBorderSelect(false);
                    borderScale.setText(rmgr.getString("supplementary.line.off"));
                } else {
                    node.setBorderSelect(true);
                    borderScale.setText(rmgr.getString("supplementary.line.on"));
                }
                setForcePaint();
                paintComponent(getGraphics());
            }
        });
        menu.add(borderScale);

        // Scale dispersion condition setting
        JMenu scaleSelect = new JMenu(rmgr.getString("scale.name"));

        // All data
        JMenuItem scaleAll = new JMenuItem(rmgr.getString("all.data"));
        scaleAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Restores the full-data bounds that parseRecord stored on the node.
                node.setSelectScale("DefaultScale");
                minH = node.getScaleMin();
                maxH = node.getScaleMax();
                setForcePaint();
                paintComponent(getGraphics());
            }
        });
        scaleSelect.add(scaleAll);

        // Effective range
        JMenuItem scaleRange = new JMenuItem(rmgr.getString("time.range"));
        scaleRange.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // No bounds are set here; drawScale recomputes them from the processed plots on
                // every paint while this mode is active.
                node.setSelectScale("RangeScale");
                setForcePaint();
                paintComponent(getGraphics());
            }
        });
        scaleSelect.add(scaleRange);

        // Set value input
        JMenuItem scaleInput = new JMenuItem(rmgr.getString("arbitrary.input"));
        scaleInput.addActionListener(new ActionListener() {

            private JTextField minTextH = null;
            private JTextField maxTextH = null;

            public void actionPerformed(ActionEvent e) {

                // The mode switches to InputScale as soon as the dialog opens, and it stays
                // InputScale even if the user then cancels.
                node.setSelectScale("InputScale");
                final T2MapDialog dialog = new T2MapDialog((Frame) SwingUtilities.getRoot(getParent()), false);
                dialog.setBackground(Color.white);
                dialog.setSize(new Dimension(200, 100));
                int curPanelX = (int) getLocationOnScreen().getX();
                int curPanelY = (int) getLocationOnScreen().getY();
                // Places the 200-pixel-wide dialog flush with the layer's top-right corner on
                // screen.
                dialog.setLocation(curPanelX + getWidth() - 200, curPanelY);

                // Maximum value text field
                maxTextH = new JTextField();
                // Minimum value text field
                minTextH = new JTextField();
                // Label
                JLabel maxLabel = new JLabel(rmgr.getString("max.value"));
                JLabel minLabel = new JLabel(rmgr.getString("min.value"));

                JButton btn_ok = new JButton(rmgr.getString("apply.button"));
                btn_ok.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {

                        // Empty or unparseable text falls back to the node's full-data bound.
                        // Example: min left empty and max "10" give the full-data minimum and 10.
                        float fmin = formatChkNumber("min", minTextH.getText());
                        float fmax = formatChkNumber("max", maxTextH.getText());
                        // An inverted pair reverts to the full-data range. An equal pair is
                        // widened by 0.1 (3 and 3 become 3..3.1) so the scale keeps a nonzero
                        // height.
                        if (fmin > fmax) {
                            // Keep the ValueField on the current support
                            node.setInputMin(node.getScaleMin());
                            node.setInputMax(node.getScaleMax());

                        } else if (fmin == fmax) {
                            // Max value If the minimum value is the same

                            node.setInputMin(fmin);
                            node.setInputMax(fmin + 0.1f);
                        } else {
                            // Others are updated
                            node.setInputMin(fmin);
                            node.setInputMax(fmax);
                        }
                        // Value changes by input
                        minH = node.getInputMin();
                        maxH = node.getInputMax();
                        // Status 1 makes drawScale reapply these input bounds on every paint when
                        // supplementary lines are off. Apply does not dispose the dialog; only
                        // cancel does.
                        node.setButtonScaleSts(1);
                        setForcePaint();
                        repaint();
                    }
                });


                JButton btn_no = new JButton(rmgr.getString("cancel.button"));
                btn_no.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {

                        // You will not receive the value changes but update is required
                        node.setButtonScaleSts(2);
                        repaint();
                        dialog.dispose();
                    }
                });

                // Two columns: labels on the left, text fields on the right, and the apply and
                // cancel buttons on the last row.
                dialog.setLayout(new GridLayout(0, 2));
                dialog.add(maxLabel);
                dialog.add(maxTextH);
                dialog.add(minLabel);
                dialog.add(minTextH);

                dialog.add(btn_ok);
                dialog.add(btn_no);
                dialog.setTitle(rmgr.getString("scale.value.input"));
                dialog.setVisible(true);
                setForcePaint();
                paintComponent(getGraphics());
            }
        });
        scaleSelect.add(scaleInput);

        menu.add(scaleSelect);

        // Graph type change
        JMenu change = new JMenu(rmgr.getString("graph.change.name"));

        // Each registered LayerPlugin class is loaded and instantiated with this class's loader
        // only to test its type and read its name; only NumericLayerPlugin subclasses become
        // items. Classes that cannot be loaded or instantiated are logged and skipped.
        plugins = pluginManager.getPlugins("LayerPlugin");
        for (int i = 0; i < plugins.size(); i++) {
            Hashtable<String, String> plugin = plugins.get(i);
            try {
                Object obj = this.getClass().getClassLoader().loadClass(plugin.get("class")).newInstance();
                NumericLayerPlugin lyr;
                if (obj instanceof NumericLayerPlugin) {
                    // Cast to NumericLayerPlugin
                    lyr = (NumericLayerPlugin) obj;
                    String name = lyr.getName();
                    String clazz = plugin.get("class");
                    JMenuItem graphItem = new JMenuItem(name);
                    graphItem.addActionListener(new GraphChangeListener(clazz, name));
                    change.add(graphItem);
                } else {
                    obj = null;
                }

            } catch (InstantiationException e) {
                log.fatal(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                log.fatal(e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                log.fatal(e.getMessage(), e);
            }
        }

        menu.add(change);
        return menu;
    }

    /**
     * Plot area coating
     *
     * @param g Graphics environment
     */
    @Override
    public void drawBackground(Graphics g) {
        // The base background is painted first so that the scale and its frame lines are drawn on
        // top of it.
        super.drawBackground(g);
        drawScale(g);
    }

    /**
     * Plot on the plot area
     *
     * @param g Graphics environment
     */
    @Override
    public void paintLayer(Graphics g) {
        try {
            // ps counts every registered plot, while NumberNum indexes only the plots yielded by
            // the iterator.
            int ps = treeSetMin.size();
            int NumberNum = 0;
            // レコードプロット領域
            Iterator<RecordPlot> obj = getProcRecordPlot();
            while (obj.hasNext()) {
                NumericRecordPlot plot = (NumericRecordPlot) obj.next();
                // First and last plots are always drawn when within resolution
                if (isPaintResolution(plot.record) && (plot.doPaint() || NumberNum == 0 || NumberNum == ps - 1)) {
                    plot.paint(g, minH, maxH);
                }
                NumberNum++;
            }

        } catch (Exception e) {
            // Any exception ends the loop, so the plots after the failing one are not painted in
            // this pass; the trace is printed and painting continues.
            e.printStackTrace();
        }
    }

    /**
     * String check for value input
     *
     * @param valueFlag min, max
     * @param value     input value
     * @return
     */
    public Float formatChkNumber(String valueFlag, String value) {

        // The flag chooses the fallback: "min" returns the node's full-data minimum and "max" its
        // maximum, both for null or empty text and for text that Float cannot parse. Example:
        // "abc" for max logs an error and returns the full-data maximum.
        if (valueFlag.equals("min") && (value == null || value.length() == 0)) {
            return this.node.getScaleMin();
        } else if (valueFlag.equals("max") && (value == null || value.length() == 0)) {
            return this.node.getScaleMax();
        }
        float sVal = 0.0f;
        try {
            sVal = new Float(value);

        } catch (NumberFormatException e) {
            log.error("Invalid datatye: " + value);
            if (valueFlag.equals("min")) {
                return this.node.getScaleMin();
            } else if (valueFlag.equals("max")) {
                return this.node.getScaleMax();
            }
        }
        return sVal;
    }

    /**
     * NumericRecordPlot: Abstract class for representing number data
     */
    public abstract class NumericRecordPlot extends LayerPlugin.RecordPlot {
        /**
         * Each plot reads its value once at construction and keeps its neighbours' values for
         * thinning.
         */
        private static final long serialVersionUID = 1L;
        protected float numberVal = 0.0f;
        private float previouseNumberVal = 0.0f;
        private float nextNumberVal = 0.0f;

        /**
         * Judgment of paint plot
         * @return
         */
        protected boolean doPaint() {

            // With reduce on, only local extremes are drawn: a value above both neighbours or
            // below both. Example: for 1, 3, 2 the 3 is drawn; for 1, 2, 3 the 2 is skipped, and
            // equal neighbours also skip.
            if (reduce) {
                if ((previouseNumberVal < numberVal && numberVal > nextNumberVal)
                        || (previouseNumberVal > numberVal && numberVal < nextNumberVal)) {
                    return true;
                } else {
                    return false;
                }
            } else {

                return true;
            }

        }

        public void setNextNumberVal(float num) {
            nextNumberVal = num;
        }

        public void setPreviouseNumberVal(float num) {
            previouseNumberVal = num;
        }

        /**
         * Constructor
         *
         * @param record
         */
        public NumericRecordPlot(Record record, TimeAxisIF data) {
            // The value is read right after the base setup, so parseRecord can link neighbours as
            // soon as the plot is constructed.
            super(record, data);
            setNumber();
        }

        public float getNumberVal() {
            return numberVal;
        }

        /**
         * Gets the value from the record
         */
        private void setNumber() {

            // Only the first event named "number" counts. If its data is empty, the value stays
            // 0.0 and no later number event is consulted; non-numeric data makes Float.valueOf
            // throw.
            Event[] events = this.record.getEvents();
            float number = 0.0f;
            for (int i = 0, el = events.length; i < el; i++) {

                if (events[i] == null || !"number".equals(events[i].getName())) {
                    continue;
                }
                if (!events[i].getData().equals("")) {
                    number = Float.valueOf(events[i].getData());
                }
                break;
            }
            this.numberVal = number;
        }

        /**
         * Draws the plot within the given value range
         */
        public abstract void paint(Graphics g, float minValue, float maxValue);

        /**
         * Record information
         *
         * @return
         */
        @Override
        public String getHtml() {
            // Builds the record's info as HTML: the start and end dates as Gregorian text in bold,
            // both formatted with the start's timezone, then any UTM points and latitude/longitude
            // pairs, then one list item per event.
            String htmlLi = "<b>";
            htmlLi += JulianGregorianDate.toGregorian(jdStart.getDatetime(), jdStart.getTimezone());
            htmlLi += " - " + JulianGregorianDate.toGregorian(jdEnd.getDatetime(), jdStart.getTimezone());
            htmlLi += "</b><br>";

            Event[] events = getEvents();
            UTMPoint[] utmP = getUTMpoint();
            if (utmP != null) {
                for (int i = 0; i < utmP.length; i++) {
                    htmlLi += "zone: " + utmP[i].getZone() + "<br>";
                    htmlLi += "x: " + utmP[i].getX() + "<br>";
                    htmlLi += "y: " + utmP[i].getY() + "<br>";
                }
            }

            if (record.getLocation() != null) {
                TimeMapGeograhicCoordinates[] pointsLongLati = record.getLocation().getPointsLongLaties();
                if (pointsLongLati != null) {
                    for (int i = 0; i < pointsLongLati.length; i++) {
                        htmlLi += "Latitude: " + pointsLongLati[i].getLatitude() + "<br>";
                        htmlLi += "Longitude: " + pointsLongLati[i].getLongitude() + "<br>";
                    }
                }
            }

            htmlLi += "<ul>";
            for (int i = 0; i < events.length; i++) {
                // URL data becomes a link, number data is shown at 24pt, and newlines in other
                // data are turned into <br>; event text is inserted as is.
                if (events[i].getName().equals("url")) {
                    htmlLi += "<li>" + events[i].getName() + "）" + "<a href=\"" + events[i].getData() + "\">"
                            + events[i].getData() + "</a></li>";
                } else if (events[i].getName().equals("number")) {
                    htmlLi += "<li><span style=\"font-size:24pt\">"
                            + events[i].getName() + "）" + events[i].getData() + "</span>" + "</li>";

                } else {
                    htmlLi += "<li>" + events[i].getName() + "）"
                            + events[i].getData().replaceAll("\n", "<br>") + "</li>";
                }
            }
            htmlLi += "</ul>";
            return htmlLi;
        }
    }

    /**
     * Position of the graph on the screen Y axis
     *
     * @param numberVal数値
     * @param minH
     * @param maxH
     * @return
     */
    protected int getPositionY(float numberVal, float minH, float maxH, int start, int end) {

        // Range of the height of the graph area
        int h = end - start;

        // 1 There are several pixels of each elevation
        float dpv = h / (maxH - minH);

        // Display Points.下から順に +val -> y
        int y = (int) ((maxH - numberVal) * dpv) + getHeightInsets();

        // dpv is pixels per value unit over the span end - start, and y counts down from the top
        // insets, so maxH maps to the insets and minH to insets plus the span. Example: start 10,
        // end 110, minH 0, maxH 50 gives dpv 2, so the value 20 lands at (50 - 20) * 2 = 60 pixels
        // below the insets.
        return y;
    }

    /**
     * Class of change menu
     */
    class GraphChangeListener implements ActionListener {

        // クラス
        private String clazz = null;
        // 名前
        private String name = null;

        /**
         * constractor
         *
         * @param clazz
         * @param name
         */
        public GraphChangeListener(String clazz, String name) {
            // Holds the target plugin class and its display name for one graph-type menu item.
            this.clazz = clazz;
            this.name = name;
        }

        public void actionPerformed(ActionEvent event) {
            // Asks the tree to replace this layer's plugin for the same dataset and node with the
            // chosen class.
            getT2Map().getTree().changeLayerPlugin(dataset, node, name, clazz);

        }
    }
    /**
     * The icon is loaded from the classpath resource "NumericLayer.gif" when each layer instance
     * is created.
     */
    private ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("NumericLayer.gif"));

    @Override
    public ImageIcon getIcon() {
        return icon;
    }
}
