/*
 * Checks InventoryScanner against synthetic screens and texture packs built by TestPack: how scan
 * treats badly placed marks, the names loadCatalog gives pack textures, when matches refuses a
 * slot, and how stableOccupied compares two screenshots of one slot. Each test writes its own ZIPs
 * into the JUnit temp folder, so no test depends on another's files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules of InventoryScanner that the drop rests on.
class InventoryScannerTest{
/**
 * The centre of slot 0, (30, 30), which is the point the user marks as inventory slot 1.
 */
static final Point FIRST=new Point(TestPack.x(0),TestPack.y(0));
@TempDir Path dir;

@Test void scanRefusesMisplacedMarks()throws Exception{
// The second mark is only 40 px right and down of the first, far from where hotbar slot 9 is
// drawn, and the pack path names a file that is never written.
String report=InventoryScanner.scan(TestPack.inventory(),FIRST,new Point(FIRST.x+40,FIRST.y+40),dir.resolve("pack.zip"),Set.of());
assertTrue(report.startsWith("Położenie pól wygląda nieprawidłowo."),report);
}

@Test void loadCatalogNamesBlocksAsTheGameShowsThem()throws Exception{
Map<String,BufferedImage> entries=new LinkedHashMap<>();
// A LinkedHashMap writes the ZIP entries in this order, which the expected list below follows.
entries.put("blocks/cobblestone_mossy",TestPack.texture(0));
entries.put("blocks/tnt_top",TestPack.texture(1));
entries.put("blocks/tnt_side",TestPack.texture(2));
entries.put("items/bone",TestPack.texture(3));
InventoryScanner.Catalog catalog=InventoryScanner.loadCatalog(TestPack.zip(dir.resolve("pack.zip"),entries));
Field items=InventoryScanner.Catalog.class.getDeclaredField("items");
items.setAccessible(true);
List<String> names=new ArrayList<>();
for(Object item:(List<?>)items.get(catalog)){Field name=item.getClass().getDeclaredField("name");name.setAccessible(true);names.add((String)name.get(item));}
// The mossy cobblestone texture becomes block:moss_stone, the top and side of tnt collapse into
// one block:tnt, and a texture under items/ gets the item: prefix.
assertEquals(List.of("block:moss_stone","block:tnt","item:bone"),names);
}

@Test void slotMatchesOnlyWithClearRunnerUpMargin()throws Exception{
BufferedImage shot=TestPack.inventory(TestPack.texture(0));
// Two textures that differ, with texture 0 painted in slot 0, must give exactly one match, named
// bone.
InventoryScanner.Catalog distinct=InventoryScanner.loadCatalog(TestPack.zip(dir.resolve("a.zip"),Map.of("items/bone",TestPack.texture(0),"items/arrow",TestPack.texture(1))));
List<InventoryScanner.Match> found=InventoryScanner.matches(shot,FIRST,TestPack.CELL,distinct);
assertEquals(1,found.size());
assertEquals("item:bone",found.get(0).item);
InventoryScanner.Catalog twins=InventoryScanner.loadCatalog(TestPack.zip(dir.resolve("b.zip"),Map.of("items/bone",TestPack.texture(0),"items/bone_copy",TestPack.texture(0))));
// Two entries with the same texture leave no margin over the runner-up, so the slot gives no match
// at all rather than either name.
assertEquals(List.of(),InventoryScanner.matches(shot,FIRST,TestPack.CELL,twins));
}

@Test void stableOccupiedOnlyWhileSlotUnchanged(){
BufferedImage shot=TestPack.inventory(TestPack.texture(0));
assertTrue(InventoryScanner.stableOccupied(shot,TestPack.inventory(TestPack.texture(0)),FIRST,TestPack.CELL,0));
// The same slot repainted with texture 1 counts as changed.
assertFalse(InventoryScanner.stableOccupied(shot,TestPack.inventory(TestPack.texture(1)),FIRST,TestPack.CELL,0));
}
}
