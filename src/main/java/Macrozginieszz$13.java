/*
 * Runs the work from access$2500 off the event thread; any exception turns into a "skipped action"
 * message, and the byte 1 is always written to the access$2600 path. done shows the result and
 * then clears the access$2802 flag, even when get fails.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingWorker;

class Macrozginieszz$13 
extends SwingWorker<String, Void> {
final Macrozginieszz owner;
Macrozginieszz$13(Macrozginieszz owner){
this.owner=owner;}
@Override
protected String doInBackground(){
try{new String(Files.readAllBytes(this.owner.dropRequest),StandardCharsets.UTF_8);return Macrozginieszz.access$2500(this.owner);}catch(Exception ex){
return "Pomini\u0119to akcj\u0119: "+ex.getMessage();
}finally{
try{Files.write(Macrozginieszz.access$2600(this.owner),new byte[]{1});}catch(IOException iOException){}
}
}
@Override
protected void done(){
try{String text=this.get();
Macrozginieszz.access$2300(this.owner).setText(text.split(" Odczyt:")[0]);
// Text longer than 95 characters is cut to 92 plus "...", which is 95 in total; the full text goes
// into the tooltip.
Macrozginieszz.access$2700(this.owner).setText("Ostatni odczyt: "+(text.length()>95?text.substring(0,92)+"...":text));
Macrozginieszz.access$2700(this.owner).setToolTipText(text);}catch(Exception exception){}
Macrozginieszz.access$2802(this.owner,false);
}
}
