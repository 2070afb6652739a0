/*
 * Lays out a reference graph once, in the constructor, as rows of fixed-size boxes, then paints
 * the boxes with arrows for the references. Layout and painting share the places map of box
 * rectangles and the labels map. Rows are filled breadth-first from the given roots: each box
 * placed queues the objects it refers to as the next row. When a row runs dry, the first unplaced
 * node starts a new one. Zooming changes only the scale, which painting, preferred size and click
 * mapping all apply.
 */
package solvitix.tools.relgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/**
 * Draws a reference graph in rows: the roots first, below them the objects they refer to, and so on
 * (objects not reached from the roots follow); an arrow goes from each object to each one it refers
 * to. A click on an object selects it (the selection delegate of ObjectRelationshipTools).
 */
public class GraphView extends JComponent {

    /**
     * Box size and spacing are in unscaled units. A row step is 24 + 50 = 74 and a column step is
     * 160 + 30 = 190, so the third box of a row starts at x = 380.
     */
    private static final int WIDTH = 160, HEIGHT = 24, GAP_X = 30, GAP_Y = 50;

    private final ReferenceGraph graph;
    private final Map<OmeaObjectId, Rectangle> places = new LinkedHashMap<OmeaObjectId, Rectangle>();
    private final Map<OmeaObjectId, String> labels = new LinkedHashMap<OmeaObjectId, String>();
    private double scale = 1;

    public GraphView(Session session, ReferenceGraph graph, Collection roots) {
        this.graph = graph;
        List<OmeaObjectId> row = new ArrayList<OmeaObjectId>(roots);
        List<OmeaObjectId> left = new ArrayList<OmeaObjectId>(graph.getNodes());
        for (int y = 0; !row.isEmpty() || !left.isEmpty(); y += HEIGHT + GAP_Y) {
            if (row.isEmpty())
                row.add(left.get(0));
            List<OmeaObjectId> next = new ArrayList<OmeaObjectId>();
            int x = 0;
            for (OmeaObjectId node : row)
                if (!places.containsKey(node)) {
                    places.put(node, new Rectangle(x, y, WIDTH, HEIGHT));
                    x += WIDTH + GAP_X;
                    left.remove(node);
                    next.addAll(graph.getReferenced(node));
                }
            row = next;
        }
        for (OmeaObjectId node : places.keySet()) {
            String label = node.toString();
            try {
                // When the lookup gives null or throws, the label is the id alone.
                OmeaObject object = session.palio().context().get(node, false);
                if (object != null)
                    label += " " + object.getAttribute("name");
            } catch (OmeaException ex) {
                // shown by its id alone
            }
            labels.put(node, label);
        }
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Removes the insets and the zoom to get unscaled coordinates. At scale 1.25 with
                // no insets, a click at x = 250 maps to 200, which lies inside the second box (190
                // to 350).
                Point point = new Point((int) ((e.getX() - getInsets().left) / scale), (int) ((e.getY() - getInsets().top) / scale));
                for (Map.Entry<OmeaObjectId, Rectangle> place : places.entrySet())
                    if (place.getValue().contains(point) && ObjectRelationshipTools.selectionDelegate != null)
                        ObjectRelationshipTools.selectionDelegate.objectSelected(place.getKey());
            }
        });
        setBackground(Color.white);
        setOpaque(true);
    }

    public Dimension getPreferredSize() {
        Rectangle all = new Rectangle();
        for (Rectangle place : places.values())
            all.add(place);
        // The union starts at (0, 0), as the boxes do, so its size covers the whole layout. That
        // size is then scaled and padded by the insets.
        return new Dimension((int) (all.width * scale) + getInsets().left + getInsets().right,
            (int) (all.height * scale) + getInsets().top + getInsets().bottom);
    }

    protected void paintComponent(Graphics graphics) {
        // Works on a copy so that the translate, scale and clip do not carry over to the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(getInsets().left, getInsets().top);
        g.scale(scale, scale);
        g.setColor(Color.gray);
        for (Map.Entry<OmeaObjectId, Rectangle> place : places.entrySet())
            for (OmeaObjectId referenced : graph.getReferenced(place.getKey())) {
                Rectangle from = place.getValue(), to = places.get(referenced);
                // Arrows are drawn first so the boxes cover their ends. A self-reference and a
                // target without a box are skipped. A target in a lower row is reached from the
                // source's bottom edge to the target's top edge; otherwise the arrow runs from the
                // source's top edge to the target's bottom edge.
                if (to != null && to != from)
                    drawArrow(g, from.x + from.width / 2, from.y + (to.y > from.y ? from.height : 0),
                        to.x + to.width / 2, to.y + (to.y > from.y ? 0 : to.height));
            }
        Shape clip = g.getClip();
        for (Map.Entry<OmeaObjectId, Rectangle> place : places.entrySet()) {
            Rectangle r = place.getValue();
            g.setColor(new Color(255, 255, 210));
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.black);
            g.drawRect(r.x, r.y, r.width, r.height);
            // Clipping to the box cuts a long label at the box edge. The saved clip is restored
            // before the next box.
            g.clipRect(r.x, r.y, r.width, r.height);
            g.drawString(labels.get(place.getKey()), r.x + 4, r.y + r.height - 7);
            g.setClip(clip);
        }
        g.dispose();
    }

    private static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // Two 8-unit strokes from the tip, at 0.4 radian on each side of the line's direction,
        // form the arrowhead.
        for (double side : new double[] { -0.4, 0.4 })
            g.drawLine(x2, y2, (int) (x2 - 8 * Math.cos(angle + side)), (int) (y2 - 8 * Math.sin(angle + side)));
    }

    /** Zoom in and zoom out. */
    public Object[] getActions() {
        return new Object[] { zoomAction("objects.graph.zoom-in", 1.25), zoomAction("objects.graph.zoom-out", 0.8) };
    }

    private Action zoomAction(String key, final double factor) {
        return new AbstractAction(Language.getText(key)) {
            public void actionPerformed(ActionEvent e) {
                // Zoom factors multiply, so one zoom in followed by one zoom out gives 1.25 × 0.8
                // = 1. revalidate lets an enclosing scroll pane pick up the new preferred size.
                scale *= factor;
                revalidate();
                repaint();
            }
        };
    }
}
