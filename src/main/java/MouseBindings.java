/*
 * Captures mouse buttons as bindings. handle looks only at presses inside the focused frame, and
 * only while the owner's awaitingKey field is non-null. It then calls the owner's assignBinding by
 * reflection with a key code and a label and consumes the event so nothing else reacts to it.
 */
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class MouseBindings {
    // Maps AWT mouse buttons to Windows virtual-key codes.
    public static int vk(int button) {
        switch (button) {
            // AWT buttons 1, 2 and 3 are left, middle and right, giving 1, 4 and 2; buttons 4 and
            // 5 give 5 and 6; 0 means the button is not supported.
            case MouseEvent.BUTTON1: return 1;
            case MouseEvent.BUTTON2: return 4;
            case MouseEvent.BUTTON3: return 2;
            case 4: return 5;
            case 5: return 6;
            default: return 0;
        }
    }
    public static boolean handle(Object owner, JFrame frame, AWTEvent event) {
        if (!(event instanceof MouseEvent)) return false;
        MouseEvent ev = (MouseEvent) event;
        if (ev.getID() != MouseEvent.MOUSE_PRESSED || !frame.isFocused()) return false;
        Component component = ev.getComponent();
        if (component == null || SwingUtilities.getRoot(component) != frame) return false;
        try {
            Field awaiting = owner.getClass().getDeclaredField("awaitingKey");
            awaiting.setAccessible(true);
            if (awaiting.get(owner) == null) return false;
            int code = vk(ev.getButton());
            if (code == 0) return false;
            // A left click on a button is let through, so buttons can still be clicked while a
            // binding is awaited.
            if (ev.getButton() == MouseEvent.BUTTON1 && component instanceof AbstractButton) {
                return false;
            }
            // Indexed by the AWT button number; index 0 is never used because code 0 has already
            // returned.
            String[] labels = {"", "Mysz lewy", "Mysz srodkowy", "Mysz prawy", "Mysz boczna 1", "Mysz boczna 2"};
            Method assign = owner.getClass().getDeclaredMethod("assignBinding", int.class, String.class);
            assign.setAccessible(true);
            assign.invoke(owner, code, labels[ev.getButton()]);
            ev.consume();
            return true;
        } catch (ReflectiveOperationException error) {
            // Reflection failures are rethrown unchecked because the owner must declare both
            // members.
            throw new IllegalStateException(error);
        }
    }
}
