/*
 * Test helper: textures, texture-pack ZIPs and inventories painted as the game's screen shows them,
 * slot k centred at (30+36*(k%9), 30+36*(k/9)) with the hotbar 8 px lower.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class TestPack{
static final int CELL=36;
// An opaque 16x16 texture whose colours change across it; another seed gives a clearly other one.
static BufferedImage texture(int seed){
BufferedImage image=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
for(int y=0;y<16;y++)for(int x=0;x<16;x++)image.setRGB(x,y,new Color((x*16+seed*80)%256,(y*16+seed*40)%256,(x+y)*8).getRGB());
return image;
}
static Path zip(Path file,Map<String,BufferedImage> entries)throws Exception{
try(ZipOutputStream out=new ZipOutputStream(Files.newOutputStream(file))){
for(Map.Entry<String,BufferedImage> entry:entries.entrySet()){
out.putNextEntry(new ZipEntry("assets/minecraft/textures/"+entry.getKey()+".png"));
ImageIO.write(entry.getValue(),"png",(OutputStream)out);
}}
return file;
}
static int x(int slot){return 30+CELL*(slot%9);}
static int y(int slot){return 30+CELL*(slot/9)+(slot>=27?8:0);}
static void paint(Graphics2D g,int width,int height,BufferedImage... slots){
g.setColor(new Color(139,139,139));
g.fillRect(0,0,width,height);
g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
for(int slot=0;slot<slots.length;slot++)if(slots[slot]!=null)g.drawImage(slots[slot],x(slot)-16,y(slot)-16,32,32,null);
}
static BufferedImage inventory(BufferedImage... slots){
BufferedImage image=new BufferedImage(350,180,BufferedImage.TYPE_INT_RGB);
Graphics2D g=image.createGraphics();
paint(g,350,180,slots);
g.dispose();
return image;
}
}
