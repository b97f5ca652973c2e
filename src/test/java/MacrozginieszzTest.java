/*
 * Drives one real Macrozginieszz window, built once on the event thread in open, through Robot
 * input, request files in the program's folder and small helper frames. All tests share that
 * window, so binding, pack, first, last and the lease fields carry over between them, and each
 * test that needs the lease sets it first through lease. edt runs work on the event thread and
 * waits for its result, and waitFor polls a condition every 50 ms for up to 15 seconds. The tests
 * need a real screen, since Robot moves the pointer, presses keys and takes screenshots.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The window's jobs, on one window built behind the licence gate as main builds it, never through main.
class MacrozginieszzTest{
static Macrozginieszz window;
@TempDir Path dir;

@BeforeAll static void open()throws Exception{
// Creating DIR also creates its parent, the folder where the window reads and the tests write the
// request files.
Files.createDirectories(LicenseGate.DIR);
window=edt(Macrozginieszz::new);
}

static <T> T edt(Callable<T> task)throws Exception{
FutureTask<T> future=new FutureTask<>(task);
SwingUtilities.invokeLater(future);
// get blocks until the event thread has run the task and rethrows any failure of the task wrapped
// in an ExecutionException.
return future.get();
}

static void waitFor(BooleanSupplier condition)throws InterruptedException{
// 15_000_000_000 ns is 15 s; the assertion inside the loop fails the test once that time has
// passed.
for(long end=System.nanoTime()+15_000_000_000L;!condition.getAsBoolean();Thread.sleep(50))
assertTrue(System.nanoTime()<end,"timed out");
}

// The lease state as after a successful start, or as after it has ended.
static void lease(boolean valid){
// validUntil lies 300 s ahead in epoch seconds; only allowed differs between a valid and an ended
// lease.
LicenseGate.validUntil=System.currentTimeMillis()/1000+300;
LicenseGate.checkedAt=System.nanoTime();
LicenseGate.allowed=valid;
}

static JFrame testWindow(int x,int y,JComponent content)throws Exception{
JFrame frame=edt(()->{JFrame f=new JFrame();f.setUndecorated(true);f.add(content);f.setBounds(x,y,350,200);f.setVisible(true);f.toFront();return f;});
// Robot's key presses reach only the focused window, so the test waits for focus before going on.
waitFor(frame::isFocused);
return frame;
}

static String status(){return window.status.getText();}

static boolean skinShows(Color colour)throws Exception{
// Paints the skin component into an off-screen image on the event thread and looks for a pixel
// with exactly that ARGB value.
BufferedImage image=edt(()->{BufferedImage i=new BufferedImage(window.skin.getWidth(),window.skin.getHeight(),BufferedImage.TYPE_INT_ARGB);
Graphics2D g=i.createGraphics();window.skin.paint(g);g.dispose();return i;});
for(int y=0;y<image.getHeight();y++)for(int x=0;x<image.getWidth();x++)if(image.getRGB(x,y)==colour.getRGB())return true;
return false;
}

static Path skin(Path file,int size,Color colour)throws Exception{
BufferedImage image=new BufferedImage(size,size,BufferedImage.TYPE_INT_ARGB);
for(int y=0;y<size;y++)for(int x=0;x<size;x++)image.setRGB(x,y,colour.getRGB());
ImageIO.write(image,"png",file.toFile());
return file;
}

@Test void skinPreviewShowsLoadedSkinAndKeepsItWhenRefused()throws Exception{
assertTrue(skinShows(Color.GRAY));
Path red=skin(dir.resolve("red.png"),64,Color.RED),small=skin(dir.resolve("small.png"),32,Color.BLUE);
edt(()->{window.loadSkin(red.toFile());return null;});
assertTrue(skinShows(Color.RED));
edt(()->{window.loadSkin(small.toFile());return null;});
// loadSkin puts the exception message from setTexture into the status label.
assertEquals("Skin musi mieć rozmiar 64 × 64 px",status());
assertTrue(skinShows(Color.RED));
assertFalse(skinShows(Color.BLUE));
}

// A press on a plain part of the window reaches the program as a press on the frame itself.
@Test void mousePressBindsOnlyWhileAwaiting()throws Exception{
edt(()->{window.frame.toFront();window.frame.requestFocus();return null;});
waitFor(window.frame::isFocused);
Point label=edt(window.status::getLocationOnScreen);
Robot robot=new Robot();
robot.mouseMove(label.x+5,label.y+5);
edt(()->{window.bindButton.doClick();return null;});
// A right-button press while the bind button is waiting is expected to set binding 2 with the
// label "Mysz prawy".
robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
waitFor(()->"Mysz prawy".equals(window.bindButton.getText()));
assertEquals(2,window.binding);
robot.mousePress(InputEvent.BUTTON2_DOWN_MASK);
robot.mouseRelease(InputEvent.BUTTON2_DOWN_MASK);
robot.waitForIdle();
// The middle-button press after the binding is set must leave the label unchanged.
assertEquals("Mysz prawy",window.bindButton.getText());
}

@Test void clickRequestRunsClickerUntilDeleted()throws Exception{
lease(true);
// click finds candidate 3 for this code and presses getMaskForButton(3), the right button, which
// the BUTTON3 listener counts.
window.binding=MouseBindings.vk(3);
AtomicInteger presses=new AtomicInteger();
JLabel target=new JLabel("cel");
target.addMouseListener(new MouseAdapter(){@Override public void mousePressed(MouseEvent event){if(event.getButton()==MouseEvent.BUTTON3)presses.incrementAndGet();}});
JFrame frame=testWindow(900,50,target);
// The point (1000, 150) lies inside the target frame at (900, 50), which is 350 by 200 px.
new Robot().mouseMove(1000,150);
Path request=window.clickRequest;
// An empty file is enough, because poll and click check only that the file exists.
Files.write(request,new byte[0]);
waitFor(()->presses.get()>=3);
Files.delete(request);
waitFor(()->!window.clicker.isAlive());
int seen=presses.get();
Thread.sleep(300);
// Once the thread has ended, 300 ms with no new press shows the clicker stopped with its request
// file.
assertEquals(seen,presses.get());
edt(()->{frame.dispose();return null;});
}

@Test void clickerStopsWithoutLease()throws Exception{
lease(false);
Path request=window.clickRequest;
Files.write(request,new byte[0]);
waitFor(()->"Wymagana aktywna licencja".equals(status()));
waitFor(()->!window.clicker.isAlive());
// click's catch shows require's message and deletes the request, so poll does not start the
// clicker again.
assertFalse(Files.exists(request));
}

@Test void dropRequestThrowsOutChosenItems()throws Exception{
lease(true);
BufferedImage bone=TestPack.texture(0),arrow=TestPack.texture(1);
window.pack=TestPack.zip(dir.resolve("pack.zip"),Map.of("items/bone",bone,"items/arrow",arrow));
window.first=new Point(TestPack.x(0),TestPack.y(0));
// With slot 0 at x 30 and slot 35 at x 318, drop computes cell = (318 - 30) / 8 = 36, the painted
// slot size.
window.last=new Point(TestPack.x(35),TestPack.y(35));
edt(()->{window.dropNames.setText("bone");return null;});
List<Integer> dropped=new CopyOnWriteArrayList<>();
// Slots 0 and 1 show bone and slot 2 shows arrow, so only the first two are chosen.
JComponent inventory=new JComponent(){@Override protected void paintComponent(java.awt.Graphics g){TestPack.paint((Graphics2D)g,getWidth(),getHeight(),bone,bone,arrow);}};
inventory.setFocusable(true);
inventory.addKeyListener(new KeyAdapter(){@Override public void keyPressed(KeyEvent event){
if(event.getKeyCode()!=KeyEvent.VK_Q||!event.isControlDown())return;
Point pointer=event.getComponent().getMousePosition();
// A pointer within 18 px, half a cell, of a slot centre counts as that slot.
for(int slot=0;slot<36;slot++)if(pointer!=null&&Math.abs(pointer.x-TestPack.x(slot))<18&&Math.abs(pointer.y-TestPack.y(slot))<18)dropped.add(slot);}});
JFrame frame=testWindow(0,0,inventory);
edt(()->inventory.requestFocusInWindow());
Path done=window.dropDone;
// Deleting the old done file lets the next wait see the file this drop writes.
Files.deleteIfExists(done);
Files.write(window.dropRequest,new byte[0]);
waitFor(()->Files.exists(done));
waitFor(()->status().startsWith("Wyrzucono"));
// The status shows only the text before " Odczyt:".
assertEquals("Wyrzucono: 2.",status());
String reading=edt(window.lastReading::getToolTipText);
// The full reading is taken from the tooltip because the label cuts text longer than 95
// characters.
assertTrue(reading.contains("Pole 1: bone  ← wybrany do wyrzucania\nPole 2: bone  ← wybrany do wyrzucania\nPole 3: arrow\n"),reading);
// drop moves the pointer to slot 1 at (30 + 36, 30), so Ctrl+Q lands on slots 0 and 1 in that
// order.
assertEquals(List.of(0,1),dropped);
window.first=null;
Files.write(window.dropRequest,new byte[0]);
waitFor(()->status().startsWith("Pominięto"));
// With first null, drop throws IllegalStateException, which DropWorker turns into the
// skipped-action message.
assertEquals("Pominięto akcję: Wybierz texture pack i zaznacz pola.",status());
edt(()->{frame.dispose();return null;});
}
}
