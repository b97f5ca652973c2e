/*
 * Plain stand-in for the game's inventory screen, run as `java stubs/GameStandIn.java PACK.zip NAME…`.
 * An undecorated window at the screen's top left shows 36 slots of 36 px on flat grey: slot k is
 * centred at (30+36*(k%9), 30+36*(k/9)), the hotbar (slots 27-35) 8 px lower. The k-th NAME ("-"
 * leaves the slot empty) is the pack's items/NAME.png drawn at 32x32. Q, with or without Ctrl, while
 * the pointer is over a slot empties it and prints what was thrown out.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class GameStandIn{
static final String[] names=new String[36];
static final BufferedImage[] icons=new BufferedImage[36];

public static void main(String[] args)throws Exception{
try(ZipFile pack=new ZipFile(args[0])){
for(int k=0;k+1<args.length&&k<36;k++){
if(args[k+1].equals("-"))continue;
names[k]=args[k+1];
icons[k]=ImageIO.read(pack.getInputStream(pack.getEntry("assets/minecraft/textures/items/"+names[k]+".png")));
}}
SwingUtilities.invokeLater(()->{
JFrame frame=new JFrame("Ekwipunek");
JComponent inventory=new JComponent(){@Override protected void paintComponent(Graphics graphics){
Graphics2D g=(Graphics2D)graphics;
g.setColor(new Color(139,139,139));
g.fillRect(0,0,getWidth(),getHeight());
g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
for(int k=0;k<36;k++)if(icons[k]!=null)g.drawImage(icons[k],x(k)-16,y(k)-16,32,32,null);}};
frame.setUndecorated(true);
frame.add(inventory);
frame.setBounds(0,0,350,180);
frame.addKeyListener(new KeyAdapter(){@Override public void keyPressed(KeyEvent event){
if(event.getKeyCode()!=KeyEvent.VK_Q)return;
Point pointer=MouseInfo.getPointerInfo().getLocation();
SwingUtilities.convertPointFromScreen(pointer,inventory);
for(int k=0;k<36;k++)if(names[k]!=null&&Math.abs(pointer.x-x(k))<18&&Math.abs(pointer.y-y(k))<18){
System.out.println("wyrzucono "+names[k]+" z pola "+k);
names[k]=null;
icons[k]=null;
inventory.repaint();}}});
frame.setVisible(true);
});
}
static int x(int k){return 30+36*(k%9);}
static int y(int k){return 30+36*(k/9)+(k>=27?8:0);}
}
