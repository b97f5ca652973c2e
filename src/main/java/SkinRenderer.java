/*
 * Draws a 64×64 skin texture as a textured 3D figure of six boxes plus slightly larger overlay
 * boxes, and turns the figure toward the mouse pointer. A Swing timer started in the constructor
 * eases yaw and pitch toward targets taken from the pointer position, and repaints only when the
 * angles actually move. Each paint rebuilds the face list, rotates and projects every corner,
 * sorts the faces from far to near, and stretches each texture region over its projected corners.
 * The timer and painting share yaw, pitch and the atlas, and both run on the Swing event thread.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SkinRenderer extends JComponent {
    private BufferedImage atlas;
    private double yaw, pitch;
    private int detectedHz = 60;
    private int animationHz = 60;
    public int getDetectedHz() { return detectedHz; }
    public int getAnimationHz() { return animationHz; }
    /**
     * One textured parallelogram: points[0] is the origin, points[1] ends the edge that carries
     * texture width w, and points[2] ends the edge that carries height h. (u, v) is the region's
     * top-left corner in the atlas, and depth is filled in during painting.
     */
    private static class Face {
        double[][] points;
        int u, v, w, h;
        double depth;
        boolean head;

        Face(double[][] p, int u, int v, int w, int h, boolean head) {
            points = p;
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
            this.head = head;
        }
    }
    public SkinRenderer(BufferedImage atlas) {
        this.atlas = atlas;
        setPreferredSize(new Dimension(210, 300));
        // One-element arrays let the lambda update these values, because captured locals must be
        // effectively final.
        long[] last = {System.nanoTime()};
        long[] checkHz = {0};
        // The 16 ms delay is only the starting value; every tick recomputes the delay.
        Timer t = new Timer(16, null);
        t.addActionListener(e -> {
            double targetYaw = 0;
            double targetPitch = 0;
            Window window = SwingUtilities.getWindowAncestor(this);
            boolean active = isShowing() && window != null && window.isFocused();
            long now = System.nanoTime();
            // re-read the display refresh rate at most once per second
            if (now - checkHz[0] > 1_000_000_000L) {
                checkHz[0] = now;
                try {
                    GraphicsConfiguration gc = getGraphicsConfiguration();
                    int refresh = gc == null ? 0 : gc.getDevice().getDisplayMode().getRefreshRate();
                    detectedHz = refresh > 0 ? refresh : 60;
                }
                catch (RuntimeException ex) { detectedHz = 60; }
                // The rate is clamped to 30..144, so a 240 Hz display animates at 144 Hz, which
                // gives round(1000/144) = 7 ms per tick.
                animationHz = Math.min(144, Math.max(30, detectedHz));
            }
            // While the window is hidden or unfocused, the timer slows to 100 ms polls, and the
            // targets stay 0 so the figure eases back to face forward.
            int delay = active ? Math.max(7, Math.round(1000f / animationHz)) : 100;
            if (t.getDelay() != delay) t.setDelay(delay);
            try {
                if (active) {
                    Point m = MouseInfo.getPointerInfo().getLocation();
                    SwingUtilities.convertPointFromScreen(m, this);
                    // The pointer's offset from the centre is scaled so 125 px gives full
                    // deflection, then clamped to [-1, 1]; a pointer 250 px to the right gives dx
                    // = 1 and a yaw target of -0.7 rad.
                    double dx = Math.max(-1, Math.min(1, (m.x - getWidth() / 2.0) / 125));
                    double dy = Math.max(-1, Math.min(1, (m.y - getHeight() / 2.0) / 125));
                    targetYaw = -dx * 0.7;
                    targetPitch = dy * 0.24;
                }
            }
            catch (RuntimeException ex) {}
            double oldYaw = yaw, oldPitch = pitch;
            // The time step is clamped to 0..100 ms so a long stall cannot jump the angles; at 100
            // ms, follow is 1 - e^(-2/3) ≈ 0.49, and at 16 ms it is about 0.10.
            double dt = Math.max(0, Math.min(100, (now - last[0]) / 1_000_000.0));
            last[0] = now;
            // frame-rate independent exponential easing towards the target angles
            double follow = 1 - Math.exp(-dt / 150.0);
            yaw += (targetYaw - yaw) * follow;
            pitch += (targetPitch - pitch) * follow;
            // Tiny changes are ignored so that a figure at rest stops repainting.
            if (Math.abs(yaw - oldYaw) + Math.abs(pitch - oldPitch) > 0.0005) repaint();
        });
        t.start();
    }

    /**
     * Only 64×64 images are accepted; null or any other size throws IllegalArgumentException and
     * leaves the current atlas unchanged.
     */
    public void setTexture(BufferedImage i) {
        if (i != null && i.getWidth() == 64 && i.getHeight() == 64) {
            atlas = i;
            repaint();
        } else throw new IllegalArgumentException("Skin musi mieć rozmiar 64 × 64 px");
    }

    private static double[] pt(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    private static void put(List<Face> f, double[] a, double[] b, double[] c, int u, int v, int w,
            int h, boolean head) {
        f.add(new Face(new double[][]{a, b, c}, u, v, w, h, head));
    }

    /**
     * Emits six faces, one per side of the box. Each face takes its atlas origin from a pair of
     * the int arguments and its size from two of wx, hy and dz, and its corners are ordered so the
     * face counts as front-facing when its projected winding is positive.
     */
    private void cube(List<Face> f, double minX, double maxX, double minY, double maxY, double minZ,
            double maxZ, int topU, int topV, int minXU, int minXV, int frontU, int frontV, int bottomU,
            int bottomV, int backU, int backV, int maxXU, int maxXV, int wx, int hy, int dz, boolean head) {
        put(f, pt(minX, minY, minZ), pt(maxX, minY, minZ), pt(minX, maxY, minZ), frontU, frontV, wx, hy, head);
        put(f, pt(maxX, minY, maxZ), pt(minX, minY, maxZ), pt(maxX, maxY, maxZ), backU, backV, wx, hy, head);
        put(f, pt(maxX, minY, minZ), pt(maxX, minY, maxZ), pt(maxX, maxY, minZ), maxXU, maxXV, dz, hy,
                head);
        put(f, pt(minX, minY, maxZ), pt(minX, minY, minZ), pt(minX, maxY, maxZ), minXU, minXV, dz, hy,
                head);
        put(f, pt(minX, minY, maxZ), pt(maxX, minY, maxZ), pt(minX, minY, minZ), topU, topV, wx, dz, head);
        put(f, pt(minX, maxY, minZ), pt(maxX, maxY, minZ), pt(minX, maxY, maxZ), bottomU, bottomV, wx, dz, head);
    }

    // maps a box with the standard skin UV layout at (u, v); boxes starting above y = 1 belong to the head
    private void part(List<Face> f, double l, double r, double t, double b, double near, double far,
            int u, int v, int wx, int hy, int dz) {
        // For the head (u = v = 0, all sizes 8), the front comes out at (8, 8), the back at (24,
        // 8), the top at (8, 0), the bottom at (16, 0), and the minX and maxX sides at (0, 8) and
        // (16, 8).
        cube(f, l, r, t, b, near, far, u + dz, v, u, v + dz, u + dz, v + dz, u + dz + wx, v, u + dz + wx + dz,
                v + dz, u + dz + wx, v + dz, wx, hy, dz, t < 1);
    }

    /**
     * Model y grows downward from the top of the head (0) to the feet (32). The first six boxes
     * are the base layer, and the last six are the overlay layer, pushed outward by 0.25, or by
     * 0.4 for the head.
     */
    private void model(List<Face> f) {
        part(f, -4, 4, 0, 8, -4, 4, 0, 0, 8, 8, 8);
        part(f, -4, 4, 8, 20, -2, 2, 16, 16, 8, 12, 4);
        part(f, -8, -4, 8, 20, -2, 2, 40, 16, 4, 12, 4);
        part(f, 4, 8, 8, 20, -2, 2, 32, 48, 4, 12, 4);
        part(f, -4, 0, 20, 32, -2, 2, 0, 16, 4, 12, 4);
        part(f, 0, 4, 20, 32, -2, 2, 16, 48, 4, 12, 4);
        part(f, -4.4, 4.4, -0.4, 8.4, -4.4, 4.4, 32, 0, 8, 8, 8);
        part(f, -4.25, 4.25, 7.75, 20.25, -2.25, 2.25, 16, 32, 8, 12, 4);
        part(f, -8.25, -3.75, 7.75, 20.25, -2.25, 2.25, 40, 32, 4, 12, 4);
        part(f, 3.75, 8.25, 7.75, 20.25, -2.25, 2.25, 48, 48, 4, 12, 4);
        part(f, -4.25, 0.25, 19.75, 32.25, -2.25, 2.25, 0, 32, 4, 12, 4);
        part(f, -0.25, 4.25, 19.75, 32.25, -2.25, 2.25, 0, 48, 4, 12, 4);
    }

    /**
     * The head turns by full yaw and by pitch about the pivot y = 4. Everything else turns by 22%
     * of yaw about y = 16 and has no pitch. The returned z is used only for sorting, and a larger
     * value means farther away.
     */
    private double[] project(double[] p, double s, double ox, double oy, boolean head) {
        double y = head ? yaw : yaw * 0.22, x = head ? pitch : 0, cy = head ? 4 : 16;
        double dx = p[0], dy = p[1] - cy, dz = p[2];
        double x1 = dx * Math.cos(y) + dz * Math.sin(y), z1 = -dx * Math.sin(y) + dz * Math.cos(y);
        double y2 = dy * Math.cos(x) - z1 * Math.sin(x), z2 = dy * Math.sin(x) + z1 * Math.cos(x);
        return new double[]{ox + x1 * s, oy + (y2 + cy) * s, z2};
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // The scale fits 17 units across and 35 units down; at 210×300 it is min(12.35, 8.57) =
        // 8.57, and oy centres the 32-unit figure at about 12.9 px.
        double s = Math.min(getWidth() / 17.0, getHeight() / 35.0), cx = getWidth() / 2.0,
                oy = (getHeight() - 32 * s) / 2;
        g.setColor(new Color(130, 53, 243, 48));
        g.fillOval((int) (cx - 85), (int) (oy + 25), 170, (int) (26 * s));
        // The faces are rebuilt on every paint because projection overwrites their points in
        // place.
        List<Face> f = new ArrayList<>();
        model(f);
        for (Face face : f) {
            for (int i = 0; i < 3; i++) face.points[i] = project(face.points[i], s, cx, oy, face.head);
            face.depth = (face.points[0][2] + face.points[1][2] + face.points[2][2]) / 3;
        }
        // painter's algorithm: farthest faces first
        f.sort((x, y) -> Double.compare(y.depth, x.depth));
        for (Face face : f) {
            // This check skips any region that would fall outside the atlas.
            if (face.u < 0 || face.v < 0 || face.u + face.w > atlas.getWidth() || face.v
                    + face.h > atlas.getHeight()) continue;
            double[] a = face.points[0], b = face.points[1], c = face.points[2];
            // skip back-facing or degenerate faces
            if ((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) <= 0.01) continue;
            // The transform maps texture pixel (0, 0) to a, (w, 0) to b and (0, h) to c, and
            // nearest-neighbour interpolation keeps the texels sharp.
            g.drawImage(atlas.getSubimage(face.u, face.v, face.w, face.h),
                    new AffineTransform((b[0] - a[0]) / face.w, (b[1] - a[1]) / face.w, (c[0]
                            - a[0]) / face.h, (c[1] - a[1]) / face.h, a[0], a[1]), null);
        }
        // This releases the copy of the graphics context made at the start, so the hint changes
        // never reach the caller's context.
        g.dispose();
    }
}
