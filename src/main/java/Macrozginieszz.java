/*
 * The program's start and main window. main runs LicenseGate.start first and builds the window only
 * behind it. The window shows the skin preview, the clicker's binding, the drop settings and the
 * status. effectsTimer polls the request files in the program's folder: while click.request exists
 * the clicker thread clicks the binding, and drop.request runs one drop through DropWorker on the
 * executor. CloseHandler closes the window safely.
 */
import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Macrozginieszz{
private static final ExecutorService executor=Executors.newSingleThreadExecutor();
// The request files live in the program's own folder, the parent of the licence folder.
private final Path folder=LicenseGate.DIR.getParent();
final Path dropRequest=folder.resolve("drop.request");
final Path clickRequest=folder.resolve("click.request"),dropDone=folder.resolve("drop.done");
final JFrame frame=new JFrame("Macrozginieszz");
final SkinRenderer skin;
final JButton bindButton=new JButton("Mysz lewy");
final JTextField dropNames=new JTextField(20);
final Timer effectsTimer=new Timer(100,event->poll());
final JLabel status=new JLabel("Clicker zatrzymany."),lastReading=new JLabel("Ostatni odczyt: brak");
private JButton awaitingKey;
private JWindow markWindow;
Thread clicker;
private volatile boolean closing;
private boolean dropping;
// The clicker's binding: 1, 4, 2, 5 and 6 are the mouse buttons of MouseBindings.vk, other codes are keys.
volatile int binding=1;
volatile Path pack;
volatile Point first,last;

public static void main(String[] args){
if(!LicenseGate.start())System.exit(0);
SwingUtilities.invokeLater(Macrozginieszz::new);
}

Macrozginieszz(){
BufferedImage blank=new BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB);
Graphics graphics=blank.getGraphics();
graphics.setColor(Color.GRAY);
graphics.fillRect(0,0,64,64);
graphics.dispose();
skin=new SkinRenderer(blank);
JButton skinButton=new JButton("Wczytaj skin…");
skinButton.addActionListener(event->{JFileChooser chooser=new JFileChooser();
if(chooser.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION)loadSkin(chooser.getSelectedFile());});
bindButton.addActionListener(event->{awaitingKey=bindButton;bindButton.setText("Naciśnij klawisz lub przycisk myszy…");});
bindButton.addKeyListener(new KeyAdapter(){@Override public void keyPressed(KeyEvent event){
if(awaitingKey==null)return;
assignBinding(event.getKeyCode(),KeyEvent.getKeyText(event.getKeyCode()));
event.consume();}});
JButton packButton=new JButton("Texture pack…");
packButton.addActionListener(event->{JFileChooser chooser=new JFileChooser();
chooser.setFileFilter(new FileNameExtensionFilter("Texture pack (.zip)","zip"));
if(chooser.showOpenDialog(frame)!=JFileChooser.APPROVE_OPTION)return;
pack=chooser.getSelectedFile().toPath();
packButton.setText("Texture pack: "+pack.getFileName());});
JButton markButton=new JButton("Zaznacz pola");
markButton.addActionListener(event->markSlots());
JPanel settings=new JPanel(new GridLayout(0,1,4,4));
for(JComponent component:new JComponent[]{skinButton,row("Clicker:",bindButton),packButton,markButton,row("Wyrzucaj:",dropNames),status,lastReading})
settings.add(component);
frame.add(skin,BorderLayout.WEST);
frame.add(settings);
AWTEventListener uiClickListener=event->MouseBindings.handle(this,frame,event);
Toolkit.getDefaultToolkit().addAWTEventListener(uiClickListener,AWTEvent.MOUSE_EVENT_MASK);
frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
frame.addWindowListener(new CloseHandler(this,frame,effectsTimer,uiClickListener));
frame.pack();
frame.setLocationRelativeTo(null);
frame.setVisible(true);
effectsTimer.start();
}

private static JPanel row(String label,JComponent component){
JPanel row=new JPanel(new BorderLayout(4,0));
row.add(new JLabel(label),BorderLayout.WEST);
row.add(component);
return row;
}

// A file that is not a 64x64 image leaves the old skin and shows why.
void loadSkin(File file){
try{skin.setTexture(ImageIO.read(file));status.setText("Wczytano skin: "+file.getName());}
catch(Exception error){status.setText(error.getMessage());}
}

private void assignBinding(int code,String label){
binding=code;
bindButton.setText(label);
awaitingKey=null;
}

// Shows a screenshot over the whole screen; the first click marks inventory slot 1, the second hotbar slot 9.
private void markSlots(){
if(markWindow!=null)return;
Rectangle screen=new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
BufferedImage shot;
try{shot=new Robot().createScreenCapture(screen);}catch(AWTException error){status.setText(error.getMessage());return;}
JWindow window=new JWindow();
window.setBounds(screen);
window.add(new JLabel(new ImageIcon(shot)));
window.getContentPane().addMouseListener(new MouseAdapter(){Point slot1;
@Override public void mousePressed(MouseEvent event){
if(slot1==null){slot1=event.getLocationOnScreen();status.setText("Kliknij środek pola 9 na pasku skrótów.");return;}
first=slot1;
last=event.getLocationOnScreen();
window.dispose();
markWindow=null;
status.setText("Pola zaznaczone.");}});
markWindow=window;
window.setVisible(true);
status.setText("Kliknij środek pola 1 w ekwipunku.");
}

// Runs every 100 ms on the event thread: the request files start the clicker and the drop.
private void poll(){
if(closing)return;
if(Files.exists(clickRequest)&&(clicker==null||!clicker.isAlive())){
clicker=new Thread(this::click,"clicker");
clicker.setDaemon(true);
clicker.start();
status.setText("Clicker działa.");
}
if(Files.exists(dropRequest)&&!dropping){
dropping=true;
executor.execute(new DropWorker(this));
}
}

// An error also removes click.request, so the timer does not start the clicker again at once.
private void click(){
String message="Clicker zatrzymany.";
try{
Robot robot=new Robot();
while(Files.exists(clickRequest)&&!closing){
LicenseGate.require();
int code=binding,button=0;
for(int candidate=1;candidate<=5;candidate++)if(MouseBindings.vk(candidate)==code)button=candidate;
if(button>0){robot.mousePress(InputEvent.getMaskForButton(button));robot.mouseRelease(InputEvent.getMaskForButton(button));}
else{robot.keyPress(code);robot.keyRelease(code);}
Thread.sleep(100);
}
}catch(InterruptedException interrupted){
}catch(Exception error){
message=error.getMessage();
try{Files.deleteIfExists(clickRequest);}catch(IOException ignored){}
}
String text=message;
SwingUtilities.invokeLater(()->status.setText(text));
}

private void stopClicker(){
try{Files.deleteIfExists(clickRequest);}catch(IOException ignored){}
if(clicker!=null)clicker.interrupt();
}

// One drop: every slot that shows a chosen item, and still shows it on a fresh screenshot, gets Ctrl+Q.
private String drop()throws Exception{
Files.deleteIfExists(dropRequest);
LicenseGate.require();
Path pack=this.pack;
Point first=this.first,last=this.last;
if(pack==null||first==null||last==null)throw new IllegalStateException("Wybierz texture pack i zaznacz pola.");
Set<String> chosen=new HashSet<>();
for(String name:dropNames.getText().split(","))if(!name.isBlank())chosen.add(name.trim());
Robot robot=new Robot();
robot.setAutoDelay(30);
Rectangle screen=new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
BufferedImage shot=robot.createScreenCapture(screen);
int cell=(last.x-first.x)/8,dropped=0;
InventoryScanner.Catalog catalog=InventoryScanner.loadCatalog(pack);
for(InventoryScanner.Match match:InventoryScanner.matches(shot,first,cell,catalog)){
if(!chosen.contains(match.item.substring(match.item.indexOf(':')+1)))continue;
BufferedImage fresh=robot.createScreenCapture(screen);
if(!InventoryScanner.stableOccupied(shot,fresh,first,cell,match.slot)||!InventoryScanner.matchesSlot(fresh,first,cell,catalog,match.slot,match.item))continue;
robot.mouseMove(first.x+match.slot%9*cell,first.y+(match.slot<27?match.slot/9*cell:3*cell+4*cell/18));
robot.keyPress(KeyEvent.VK_CONTROL);
robot.keyPress(KeyEvent.VK_Q);
robot.keyRelease(KeyEvent.VK_Q);
robot.keyRelease(KeyEvent.VK_CONTROL);
dropped++;
}
return "Wyrzucono: "+dropped+". Odczyt: "+InventoryScanner.scan(shot,first,last,pack,chosen);
}

/*
 * Runs drop off the event thread; any exception turns into a "skipped action" message, and the
 * byte 1 is always written to dropDone. done shows the result and then clears the dropping flag,
 * even when get fails.
 */
static class DropWorker extends SwingWorker<String,Void>{
final Macrozginieszz owner;
DropWorker(Macrozginieszz owner){
this.owner=owner;}
@Override
protected String doInBackground(){
try{Files.readAllBytes(this.owner.dropRequest);return this.owner.drop();}catch(Exception ex){
return "Pomini\u0119to akcj\u0119: "+ex.getMessage();
}finally{
try{Files.write(this.owner.dropDone,new byte[]{1});}catch(IOException ignored){}
}
}
@Override
protected void done(){
try{String text=this.get();
this.owner.status.setText(text.split(" Odczyt:")[0]);
// Text longer than 95 characters is cut to 92 plus "...", which is 95 in total; the full text goes
// into the tooltip.
this.owner.lastReading.setText("Ostatni odczyt: "+(text.length()>95?text.substring(0,92)+"...":text));
this.owner.lastReading.setToolTipText(text);}catch(Exception ignored){}
this.owner.dropping=false;
}
}

/*
 * Handles closing the main frame. windowClosing asks for confirmation, sets the closing flag and
 * calls stopClicker; if the clicker thread is still alive, it polls every 100 ms for up to 8
 * seconds before disposing the frame. windowClosed stops the effects timer, removes the click
 * listener, shuts down the executor, deletes the request files and exits.
 */
static class CloseHandler extends WindowAdapter{
final JFrame frame;
final Timer effectsTimer;
final AWTEventListener uiClickListener;
final Macrozginieszz owner;
CloseHandler(Macrozginieszz owner,JFrame frame,Timer effectsTimer,AWTEventListener uiClickListener){
this.owner=owner;
this.frame=frame;
this.effectsTimer=effectsTimer;
this.uiClickListener=uiClickListener;}
@Override
public void windowClosing(WindowEvent windowEvent){
// While the flag is set, further close requests are ignored.
if(this.owner.closing){
return;}
if(JOptionPane.showConfirmDialog(this.frame,"Zamkn\u0105\u0107 macrozginieszz? Makro zostanie zatrzymane.","Potwierd\u017a zamkni\u0119cie",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION){
return;}
this.owner.closing=true;
this.owner.stopClicker();
if(this.owner.clicker!=null&&this.owner.clicker.isAlive()){
long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(8);
new Timer(100,event->this.checkClickerStopped(deadline,event)).start();
return;}
this.frame.dispose();
}
@Override
public void windowClosed(WindowEvent windowEvent){
this.effectsTimer.stop();
Toolkit.getDefaultToolkit().removeAWTEventListener(this.uiClickListener);
executor.shutdownNow();
if(this.owner.markWindow!=null){
this.owner.markWindow.dispose();}
try{Files.deleteIfExists(this.owner.clickRequest);
Files.deleteIfExists(this.owner.dropRequest);}catch(IOException ignored){}
// Exits only after the cleanup, because System.exit ends every remaining thread.
System.exit(0);
}
// Closes the window once the clicker has stopped, or keeps it open if the deadline passes.
private void checkClickerStopped(long deadline,ActionEvent event){
if(this.owner.clicker==null||!this.owner.clicker.isAlive()){
((Timer)event.getSource()).stop();
this.frame.dispose();
return;}
if(System.nanoTime()>deadline){
((Timer)event.getSource()).stop();
// Resetting the flag lets the user try to close the window again.
this.owner.closing=false;
this.owner.status.setText("Clicker nie odpowiada — zatrzymaj go przed zamknięciem.");
JOptionPane.showMessageDialog(this.frame,"Nie udało się zatrzymać clickera. Okno pozostaje otwarte, żeby makro nie działało w ukryciu.","Nie można zamknąć",JOptionPane.WARNING_MESSAGE);}
}
}
}
