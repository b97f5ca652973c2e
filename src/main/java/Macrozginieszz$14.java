/*
 * Handles closing the main frame. windowClosing asks for confirmation, sets the access$1702 flag
 * and calls access$1800; if the thread from access$1900 is still alive, it polls every 100 ms for
 * up to 8 seconds before disposing the frame. windowClosed stops the effects timer, removes the
 * click listener, shuts down the executor, deletes the request files and exits.
 */
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

class Macrozginieszz$14 
extends WindowAdapter {
final JFrame frame;
final Timer effectsTimer;
final AWTEventListener uiClickListener;
final Macrozginieszz owner;
Macrozginieszz$14(Macrozginieszz owner,JFrame frame,Timer effectsTimer,AWTEventListener uiClickListener){
this.owner=owner;
this.frame=frame;
this.effectsTimer=effectsTimer;
this.uiClickListener=uiClickListener;}
@Override
public void windowClosing(WindowEvent windowEvent){
// While the flag is set, further close requests are ignored.
if(Macrozginieszz.access$1700(this.owner)){
return;}
// 0 and 3 are YES_NO_OPTION and QUESTION_MESSAGE; only the YES answer (0) goes on.
if(JOptionPane.showConfirmDialog(this.frame,"Zamkn\u0105\u0107 macrozginieszz? Makro zostanie zatrzymane.","Potwierd\u017a zamkni\u0119cie",0,3)!=0){
return;}
Macrozginieszz.access$1702(this.owner,true);
Macrozginieszz.access$1800(this.owner);
if(Macrozginieszz.access$1900(this.owner)!=null&&Macrozginieszz.access$1900(this.owner).isAlive()){
long l=System.nanoTime()+TimeUnit.SECONDS.toNanos(8);
new Timer(100,event->this.checkClickerStopped(l,event)).start();
return;}
this.frame.dispose();
}
@Override
public void windowClosed(WindowEvent windowEvent){
this.effectsTimer.stop();
Toolkit.getDefaultToolkit().removeAWTEventListener(this.uiClickListener);
Macrozginieszz.access$2000().shutdownNow();
if(Macrozginieszz.access$100(this.owner)!=null){
Macrozginieszz.access$100(this.owner).dispose();}
try{Files.deleteIfExists(Macrozginieszz.access$2100(this.owner));
Files.deleteIfExists(this.owner.dropRequest);}catch(IOException iOException){}
// Exits only after the cleanup, because System.exit ends every remaining thread.
System.exit(0);
}
// Closes the window once the clicker has stopped, or keeps it open if the deadline passes.
private void checkClickerStopped(long l,ActionEvent actionEvent){
if(Macrozginieszz.access$1900(this.owner)==null||!Macrozginieszz.access$1900(this.owner).isAlive()){
((Timer)actionEvent.getSource()).stop();
this.frame.dispose();
return;}
if(System.nanoTime()>l){
((Timer)actionEvent.getSource()).stop();
// Resetting the flag lets the user try to close the window again.
Macrozginieszz.access$1702(this.owner,false);
Macrozginieszz.access$2300(this.owner).setText("Clicker nie odpowiada — zatrzymaj go przed zamknięciem.");
JOptionPane.showMessageDialog(this.frame,"Nie udało się zatrzymać clickera. Okno pozostaje otwarte, żeby makro nie działało w ukryciu.","Nie można zamknąć",2);}
}
}
