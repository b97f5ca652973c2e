/*
 * Recognises icons in a screenshot of a 36-slot grid by sampling pixels and comparing them with
 * textures read from a texture-pack ZIP. loadCatalog turns block textures into 32x32 isometric
 * icons through blockIcon and face, and keeps each raw texture for its mean colour. matchSlot maps
 * a slot index to a pixel centre and scores every Item with difference blended with faceDistance.
 * It accepts the best Item only when it clearly beats the runner-up. scan is a separate item-only
 * path that derives the cell size from two marked points and returns a report text, while
 * stableOccupied compares one slot across two frames.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public final class InventoryScanner {
    /**
     * score is the blended mean channel difference, where lower is better; the moss-stone shortcut
     * in matchSlot reports 0.
     */
    public static final class Match { public final int slot; public final String item; public final double score; Match(int s,String i,double c){slot=s;item=i;score=c;} }
    private static final class Item { String name; BufferedImage image; double[] mean;
        Item(String n, BufferedImage i){this(n,i,null);}
        // The optional texture yields the mean colour of its opaque pixels.
        Item(String n, BufferedImage i, BufferedImage c){name=n;image=i;
            // Only pixels with alpha of at least 170 count, and mean stays null when none qualify,
            // which makes faceDistance return infinity for that Item.
            if(c!=null){long[]v=new long[3];int count=0;for(int y=0;y<c.getHeight();y++)for(int x=0;x<c.getWidth();x++){int p=c.getRGB(x,y);if(p>>>24>=170){v[0]+=p>>16&255;v[1]+=p>>8&255;v[2]+=p&255;count++;}}if(count>0)mean=new double[]{(double)v[0]/count,(double)v[1]/count,(double)v[2]/count};}}}
    /**
     * Averages a patch from x0-0.2s to x0+0.2s and from 0.33s to 0.16s above y, the region where
     * blockIcon draws the unshaded top face. For s=40 this is x0-8..x0+8 by y-13..y-6, which is
     * 136 pixels. The result is the mean absolute channel difference from the Item's mean, in the
     * range 0..255.
     */
    private static double faceDistance(BufferedImage b,int x0,int y,int s,Item it){
        if(it.mean==null)return Double.POSITIVE_INFINITY;int x=x0-(int)Math.round(s*.2),x2=x0+(int)Math.round(s*.2),y1=y-(int)Math.round(s*.33),y2=y-(int)Math.round(s*.16);
        if(x<0||y1<0||x2>=b.getWidth()||y2>=b.getHeight())return Double.POSITIVE_INFINITY;long r=0,g=0,bl=0;int n=0;for(int yy=y1;yy<=y2;yy++)for(int xx=x;xx<=x2;xx++){int p=b.getRGB(xx,yy);r+=p>>16&255;g+=p>>8&255;bl+=p&255;n++;}return(Math.abs(it.mean[0]-r/(double)n)+Math.abs(it.mean[1]-g/(double)n)+Math.abs(it.mean[2]-bl/(double)n))/3;}
    /**
     * Holds the list passed in by loadCatalog as is; matchSlot reads it directly.
     */
    public static final class Catalog { private final List<Item> items; Catalog(List<Item> i){items=i;} }

    /**
     * Corner 0 is the texture origin, and corners 1 and 3 end its x and y axes, so each affine
     * column is the edge vector divided by the texture size. Corner 2 only shapes the clip.
     * Shading overlays black with alpha 255*(1-light); light .79 gives alpha 54. The old clip is
     * restored so the next face is not clipped to this one.
     */
    private static void face(Graphics2D g, BufferedImage t, int[]x, int[]z, float light) {
        Polygon p=new Polygon(x,z,4); Shape c=g.getClip(); g.setClip(p);
        AffineTransform a=new AffineTransform((x[1]-x[0])/(double)t.getWidth(),(z[1]-z[0])/(double)t.getWidth(),
            (x[3]-x[0])/(double)t.getHeight(),(z[3]-z[0])/(double)t.getHeight(),x[0],z[0]);
        g.drawImage(t,a,null); if(light<1){g.setColor(new Color(0,0,0,Math.round(255*(1-light))));g.fillPolygon(p);} g.setClip(c);}
    /**
     * Draws the top, left and right faces at light 1, .79 and .62. Nearest-neighbour interpolation
     * keeps texels crisp, and later faces overdraw shared edges.
     */
    static BufferedImage blockIcon(BufferedImage t){
        BufferedImage out=new BufferedImage(32,32,BufferedImage.TYPE_INT_ARGB);Graphics2D g=out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        face(g,t,new int[]{16,30,16,2},new int[]{1,9,17,9},1f);
        face(g,t,new int[]{2,16,16,2},new int[]{9,17,30,22},.79f);
        face(g,t,new int[]{16,30,30,16},new int[]{17,9,22,30},.62f);
        g.dispose();return out;}

    private static double difference(BufferedImage base, BufferedImage item, int x, int y, int cell) {
        return difference(base,item,x,y,cell,false);
    }
    /**
     * Tries icon sizes of 0.7, 0.8 and 0.9 of cell (minimum 8) and shifts of -2, 0 and 2 pixels on
     * each axis, keeping the lowest score. Placements touching the right or bottom edge are
     * skipped, and infinity means none fit.
     */
    private static double difference(BufferedImage base, BufferedImage item, int x, int y, int cell, boolean block) {
        double best=Double.POSITIVE_INFINITY;
        for(double f:new double[]{0.70,0.80,0.90}){
            int icon=Math.max(8,(int)Math.round(cell*f));
            for(int dx:new int[]{-2,0,2})for(int dy:new int[]{-2,0,2}){
                int sx=x-icon/2+dx,sy=y-icon/2+dy;
                if(sx<0||sy<0||sx+icon>=base.getWidth()||sy+icon>=base.getHeight())continue;
                double sum=0;int n=0;
                // Blocks sample only the upper 10 of 16 rows of their isometric icon. Each texel
                // maps to the centre of its sixteenth of the icon square; for icon 32, xx=3 lands
                // (96+16)/16=7 pixels in.
                for(int yy=0;yy<(block?10:16);yy++)for(int xx=0;xx<16;xx++){
                    int p=item.getRGB(xx*item.getWidth()/16,yy*item.getHeight()/16);
                    if((p>>>24&255)<170)continue;
                    int c=base.getRGB(sx+(xx*icon+icon/2)/16,sy+(yy*icon+icon/2)/16);
                    sum+=Math.abs((p>>16&255)-(c>>16&255))+Math.abs((p>>8&255)-(c>>8&255))+Math.abs((p&255)-(c&255));n++;}
                // Fewer than 12 opaque samples leave this placement unscored.
                if(n>=12)best=Math.min(best,sum/(n*3));
            }
        }
        return best;
    }

    // Histogram of 9-bit colours over the upper part of the slot: enough distinct colours and no dominant one.
    private static boolean hasBlockShape(BufferedImage b,int x,int y,int cell){
        int s=(int)Math.round(cell*0.78);int sx=x-s/2,sy=y-s/2;
        if(sx<0||sy<0||sx+s>=b.getWidth()||sy+s>=b.getHeight())return false;
        int[]h=new int[512];int colors=0,top=0;
        // The key keeps the top three bits of red, green and blue, giving 512 bins. Of the 160
        // samples, no bin may reach 120 (75%), and at least three bins must be hit.
        for(int yy=0;yy<10;yy++)for(int xx=0;xx<16;xx++){int p=b.getRGB(sx+(xx*s+s/2)/16,sy+(yy*s+s/2)/16);int k=((p>>21&7)<<6)|((p>>13&7)<<3)|(p>>5&7);if(h[k]++==0)colors++;top=Math.max(top,h[k]);}
        return colors>=3&&top<120;
    }
    /**
     * Samples the same 16x10 grid as hasBlockShape, ignoring samples whose brightest channel is at
     * most 60. At least 45 must remain; then 35-83% must be greyish, 18-65% greenish and under 10%
     * each reddish or bluish. The mean green must exceed the mean red by 5-40, and blue must stay
     * within 22 of red. For n=100, grey needs 36..82.
     */
    private static boolean mossStoneColor(BufferedImage b,int x,int y,int cell){
        int s=(int)Math.round(cell*0.78);int sx=x-s/2,sy=y-s/2;
        if(sx<0||sy<0||sx+s>=b.getWidth()||sy+s>=b.getHeight())return false;
        int n=0,gray=0,green=0,red=0,blue=0;long rs=0,gs=0,bs=0;
        for(int yy=0;yy<10;yy++)for(int xx=0;xx<16;xx++){int p=b.getRGB(sx+(xx*s+s/2)/16,sy+(yy*s+s/2)/16);int r=p>>16&255,g=p>>8&255,bl=p&255;
            if(Math.max(r,Math.max(g,bl))<=60)continue;n++;rs+=r;gs+=g;bs+=bl;
            if(Math.max(r,Math.max(g,bl))-Math.min(r,Math.min(g,bl))<22)gray++;
            if(g>r+11&&g>bl+5)green++;if(r>g+15&&r>bl+15)red++;if(bl>r+15&&bl>g+15)blue++;}
        if(n<45)return false;
        double mr=rs/(double)n,mg=gs/(double)n,mb=bs/(double)n;
        return gray>n*.35&&gray<n*.83&&green>n*.18&&green<n*.65&&red<n*.10&&blue<n*.10&&
            mr>55&&mr<140&&mg>mr+5&&mg<mr+40&&Math.abs(mr-mb)<22;
    }

    public static boolean stableOccupied(BufferedImage first, BufferedImage second, Point origin, int cell, int slot) {
        // Rows 0-2 use plain cell spacing, and slots 27-35 sit a further 4/18 cell lower; for
        // cell=36 they are at 108+8=116.
        int x=origin.x+(slot%9)*cell,y=origin.y+(slot<27?(slot/9)*cell:3*cell+4*cell/18);
        if(!hasBlockShape(first,x,y,cell)||!hasBlockShape(second,x,y,cell))return false;
        int s=(int)Math.round(cell*.78),sx=x-s/2,sy=y-s/2;long d=0;
        for(int yy=0;yy<10;yy++)for(int xx=0;xx<16;xx++){int px=sx+(xx*s+s/2)/16,py=sy+(yy*s+s/2)/16,a=first.getRGB(px,py),b=second.getRGB(px,py);
            d+=Math.abs((a>>16&255)-(b>>16&255))+Math.abs((a>>8&255)-(b>>8&255))+Math.abs((a&255)-(b&255));}
        // 36*16*10 allows an average summed difference of 36 per sample, which is 12 per channel.
        return d<36*16*10;
    }

    /**
     * ImageIO.setUseCache(false) is process-wide and keeps image reading in memory. Archives with
     * more than 1000 entries yield an empty Catalog rather than an error. Loading stops after 64
     * Items in entry order.
     */
    public static Catalog loadCatalog(Path texturePack) throws Exception {
        List<Item>o=new ArrayList<>();ImageIO.setUseCache(false);
        try(ZipFile z=new ZipFile(texturePack.toFile())){
            if(z.size()>1000)return new Catalog(o);
            for(Enumeration<? extends ZipEntry>e=z.entries();e.hasMoreElements()&&o.size()<64;){ZipEntry entry=e.nextElement();String n=entry.getName();
                boolean block=n.startsWith("assets/minecraft/textures/blocks/");
                // Any entry outside the blocks folder is tested against the items folder, so other
                // paths fail the next check.
                String root=block?"assets/minecraft/textures/blocks/":"assets/minecraft/textures/items/";
                if(!n.startsWith(root)||!n.endsWith(".png")||n.substring(root.length()).contains("/")||entry.getSize()>1_000_000)continue;
                String name=n.substring(root.length(),n.length()-4);
                // This gives the texture the same name that matchSlot's colour shortcut returns.
                if(block&&name.equals("cobblestone_mossy"))name="moss_stone";
                // Only the side texture represents TNT, so one entry stands for the block.
                if(block&&(name.equals("tnt_top")||name.equals("tnt_bottom")))continue;
                if(block&&name.equals("tnt_side"))name="tnt";
                // Unreadable images and images over 256 pixels are skipped silently. Blocks store
                // the icon for shape matching and the raw texture for the mean colour.
                try(InputStream in=z.getInputStream(entry)){BufferedImage img=ImageIO.read(in);if(img!=null&&img.getWidth()<=256&&img.getHeight()<=256)o.add(new Item((block?"block:":"item:")+name,block?blockIcon(img):img,block?img:null));}
            }
        }
        return new Catalog(o);
    }

    /**
     * Results come in slot order and hold only confident slots; the list may be empty.
     */
    public static List<Match> matches(BufferedImage base, Point origin, int cell, Catalog catalog) {
        List<Match> out=new ArrayList<>();
        for(int slot=0;slot<36;slot++){Match m=matchSlot(base,origin,cell,catalog,slot);if(m!=null)out.add(m);}
        return out;
    }

    public static boolean matchesSlot(BufferedImage base, Point origin, int cell, Catalog catalog, int slot, String item) {
        Match m=matchSlot(base,origin,cell,catalog,slot);return m!=null&&m.item.equals(item);
    }

    private static Match matchSlot(BufferedImage base, Point origin, int cell, Catalog catalog, int slot) {
        int x=origin.x+(slot%9)*cell,row=slot/9;
        int y=origin.y+(slot<27?row*cell:3*cell+4*cell/18);
        // The colour test bypasses catalog scoring entirely.
        if(hasBlockShape(base,x,y,cell)&&mossStoneColor(base,x,y,cell))return new Match(slot,"block:moss_stone",0);
        Item bestItem=null;double best=Double.POSITIVE_INFINITY,second=Double.POSITIVE_INFINITY,bestFace=Double.POSITIVE_INFINITY;
        // Face distance counts for 20% only for Items with a mean and a face distance under 45;
        // difference 30 with face 10 gives 26.
        for(Item item:catalog.items){boolean block=item.name.startsWith("block:");double score=difference(base,item.image,x,y,cell,block),face=faceDistance(base,x,y,cell,item);if(item.mean!=null&&face<45)score=.80*score+.20*face;
            // A score equal to best goes to second, which leaves a zero margin and rejects the
            // slot.
            if(score<best){second=best;best=score;bestItem=item;bestFace=face;}else second=Math.min(second,score);}
        boolean block=bestItem!=null&&bestItem.name.startsWith("block:");
        // Blocks named with the suffix "_block" whose top face is close (under 28) are allowed up
        // to 35. Other blocks are allowed 26 and items 27.
        double limit=block&&bestItem.name.endsWith("_block")&&bestFace<28?35:block?26:27;
        // Items as well as blocks must pass hasBlockShape. The runner-up margin is 6 for blocks
        // and 11 for items.
        if(bestItem!=null&&best<limit&&second-best>(block?6:11)&&hasBlockShape(base,x,y,cell))return new Match(slot,bestItem.name,best);
        return null;
    }

    /**
     * Reloads the ZIP on every call.
     */
    public static List<Match> matches(BufferedImage base,Point a,int cell,Path texturePack)throws Exception{return matches(base,a,cell,loadCatalog(texturePack));}

    /** Items in the selected set are marked as chosen for discarding. */
    public static String scan(BufferedImage base,Point a,Point b,Path texturePack,Set<String>selected)throws Exception{
        // a is the first slot's centre; b's x is eight columns right and its y three rows down.
        // Cells under 15 pixels, or sides differing by more than a third of the larger, return a
        // message instead of throwing; 40x36 passes since 4 is at most 13.
        int cw=(b.x-a.x)/8,ch=(b.y-a.y)/3;if(cw<15||ch<15||Math.abs(cw-ch)>Math.max(cw,ch)/3)return"Położenie pól wygląda nieprawidłowo. Zaznacz środek pola 1 i środek pola 9 na pasku skrótów.";
        List<Item> icons=new ArrayList<>();ImageIO.setUseCache(false);
        try(ZipFile z=new ZipFile(texturePack.toFile())){if(z.size()>1000)return"Paczka ZIP ma zbyt wiele plików.";
            for(Enumeration<? extends ZipEntry>e=z.entries();e.hasMoreElements()&&icons.size()<64;){ZipEntry entry=e.nextElement();String n=entry.getName(),root="assets/minecraft/textures/items/";
            if(!n.startsWith(root)||!n.endsWith(".png")||n.substring(root.length()).contains("/")||entry.getSize()>1_000_000)continue;
            // Names have no block or item prefix and no mean colour, and only the items folder is
            // read.
            try(InputStream in=z.getInputStream(entry)){BufferedImage img=ImageIO.read(in);if(img!=null&&img.getWidth()<=256&&img.getHeight()<=256)icons.add(new Item(n.substring(root.length(),n.length()-4),img));}
        }}
        StringBuilder out=new StringBuilder("Rozpoznane ikony (sprawdź przed wyrzucaniem):\n");int used=0;
        // Rows here are evenly spaced by ch, with no extra hotbar gap as in matchSlot.
        for(int slot=0;slot<36;slot++){int x=a.x+(slot%9)*cw,y=a.y+(slot/9)*ch;Item best=null;double d=Double.POSITIVE_INFINITY,second=Double.POSITIVE_INFINITY;
            for(Item icon:icons){double v=difference(base,icon.image,x,y,Math.min(cw,ch));if(v<d){second=d;d=v;best=icon;}else second=Math.min(second,v);}
            // Acceptance needs a score under 34 and a margin over 8. Slots 0-26 print as 1-27 and
            // slots 27-35 as hotbar 1-9, with underscores shown as spaces.
            if(best!=null&&d<34&&second-d>8){used++;out.append("Pole ").append(slot<27?slot+1:("hotbar "+(slot-26))).append(": ").append(best.name.replace('_',' '));
                // selected is checked against the bare texture name, without the prefix
                // loadCatalog adds.
                if(selected.contains(best.name))out.append("  ← wybrany do wyrzucania");out.append('\n');}}
        if(used==0)out.append("Brak pewnych dopasowań. Otwórz ekwipunek, włącz wskazany texture pack i spróbuj ponownie.\n");
        out.append("\nTo odczyt obrazu, nie identyfikatorów przedmiotów z gry.");return out.toString();
    }

    public static String scan(BufferedImage base,Point a,Point b,Path texturePack)throws Exception{return scan(base,a,b,texturePack,Collections.emptySet());}
}
