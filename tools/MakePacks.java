/*
 * Writes the game's data packs /l, /r and /t into the folder given as the first argument:
 *
 *     java tools/MakePacks.java src/main/resources
 *
 * The layouts are the ones the readers expect (ResourceReader, TileRenderer, StringTable,
 * GameScene.readScript and loadStoryText, TriggerManager, MonsterTable, MapData), big-endian.
 * Art is a blank placeholder: each tile a flat colour, each sprite a flat square on a transparent
 * ground, plain images. The tones are placeholder bytes: the phone's tone player is a stand-in.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakePacks
{
	static final int FLOORS = 51;
	static final int TYPES = 34;
	static final int TRIGGERS = 267;
	static final int STEPS = 70;
	static final int CELLS = 497;
	static final short TRANSPARENT = (short) 0xFF0F;
	static final int BLOCKED = 0x80;
	static final int FLOOR = 32;

	/** Map legend: a character, its tile number (bit 7 set where it cannot be walked on). */
	static final String LEGEND_CHARS = "#W.UDrbLgRykeYKE1234567890SwfmudhHcinN~$XBAMOPs";
	static final int[] LEGEND_TILES = {
			35 | BLOCKED, 31 | BLOCKED, FLOOR, 36 | BLOCKED, 37 | BLOCKED, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 14, 15, 16, 17, 57, 59, 18, 19, 20, 21, 58, 22, 24, 25, 26, 27, 28, 29, 30, 46, 33, 34,
			56, 47, 54, 23, 38 | BLOCKED, 39 | BLOCKED, 40 | BLOCKED, 41 | BLOCKED, 42 | BLOCKED };

	static final String[][] MAPS = {
			{ // floor 1 (index 0): keys, doors, potions, gems, book, altar, the first sword and shield
					"#############",
					"#B.yW.UW.r.A#",
					"#...W...W...#",
					"#.g.Y...Y.R.#",
					"#WWWW...WWWW#",
					"#.1.W...W.7.#",
					"#...K...E...#",
					"#WWWW...WWWW#",
					"#.k.........#",
					"#.b.e.......#",
					"#...........#",
					"#y.........y#",
					"#############" },
			{ // floor 2 (index 1): the old man's room, a sign, merchant, staffs and feathers
					"#############",
					"#w....D.....#",
					"#NWWWWWWWWW.#",
					"#.WWW.O.WWW.#",
					"#.WWW...WLW.#",
					"#.WWW...WWW.#",
					"#.WWWW.WWWW.#",
					"#.s.......M.#",
					"#...........#",
					"#.f.m.u.d.L.#",
					"#.2.8.......#",
					"#..........U#",
					"#############" },
			{ // floor 3 (index 2): hammers, cross, lava and ice shovel, purse, super key, weapons
					"#############",
					"#h...W.W...H#",
					"#.c..W0W..6.#",
					"#....WYW....#",
					"#.3.9...4.5.#",
					"#.S.........#",
					"#~~~~~WYYY..#",
					"#.....W.....#",
					"#.X...W..$..#",
					"#.....W.n.N.#",
					"#.i.....U...#",
					"#..........D#",
					"#############" },
			{ // floor 41 (index 40): magic guards, the demon king and the princess
					"#############",
					"#WWWWWPWWWWW#",
					"#WWWW...WWWW#",
					"#WWWWW.WWWWW#",
					"#WWWW...WWWW#",
					"#WWWWW.WWWWW#",
					"#WWWWW..WWWW#",
					"#WWWWW.WWWWW#",
					"#WWWW..WWWWW#",
					"#WWWWW.WWWWW#",
					"#WWWWW.WDWWW#",
					"#...........#",
					"#############" } };
	static final int[] MAP_FLOORS = { 0, 1, 2, 40 };

	/** Monster cells: floor, type, x, y. */
	static final int[][] MONSTERS = {
			{ 0, 3, 6, 3 }, { 0, 1, 6, 8 }, { 0, 2, 9, 10 },
			{ 1, 3, 5, 3 }, { 1, 11, 3, 8 },
			{ 2, 11, 3, 7 }, { 2, 30, 10, 7 },
			{ 40, 17, 5, 2 }, { 40, 31, 5, 4 }, { 40, 31, 7, 4 }, { 40, 25, 7, 6 }, { 40, 24, 5, 8 } };
	/** The cell of the scripted battle (opcode 2): the bat beside the old man. */
	static final int SCRIPTED_MONSTER = 3;

	/** Triggers: floor, x, y, action (0 story, 1 item, 3 altar, 4 script), argument. */
	static final int[][] TRIGGERS_USED = {
			{ 0, 1, 1, 1, 0 }, // the monster book
			{ 0, 11, 1, 3, 0 }, // upgrade altar
			{ 0, 6, 8, 0, 4 }, // story on the first monster's cell
			{ 0, 6, 1, 4, 1 }, // up to floor 2
			{ 1, 6, 1, 4, 2 }, // down to floor 1 (opcode 3)
			{ 1, 6, 3, 4, 7 }, // the old man's scene
			{ 1, 2, 7, 0, 0 }, // story on the sign
			{ 1, 10, 7, 4, 9 }, // merchant
			{ 1, 11, 11, 4, 3 }, // up to floor 3
			{ 2, 11, 11, 4, 4 }, // down to floor 2
			{ 2, 8, 10, 4, 5 }, // up to floor 41
			{ 40, 8, 10, 4, 6 }, // down to floor 3
			{ 40, 6, 1, 4, 10 } }; // the princess: the ending

	public static void main(String[] args) throws IOException
	{
		String dir = args.length > 0 ? args[0] : "src/main/resources";
		write(dir + "/l", pack(new byte[][] { png(96, 40, 0x2040A0), png(51, 51, 0xA02020) }));
		write(dir + "/r", pack(new byte[][] {
				pixels(), monsterPalettes(), pixels(), interfacePalettes(), pixels(), tilePalettes(),
				script(), tone(4), tone(2), tone(3),
				strings("魔王被打败了", "公主得救了", "勇士的故事完结", "谢谢游玩"),
				strings("方向键  移动", "5键  确定", "左软键  系统菜单", "右软键  道具", "0键  地图模式",
						"1键  魔物资料", "3键  状态数值", "7键  重要信息", "9键  楼层选择",
						"钥匙打开同色的门", "宝石提升攻击防御"),
				strings("很久很久以前", "魔王抓走了公主", "勇士来到魔塔", "去救出公主吧"),
				steps(), png(128, 128, 0x183060), monsterTypes(), monsterCells(), triggers(), map() }));
		write(dir + "/t", storyTexts());
	}

	static void write(String path, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(data);
		}
	}

	/** An unsigned byte count, that many int offsets (the last one the end), then the blocks. */
	static byte[] pack(byte[][] blocks) throws IOException
	{
		Out out = new Out();
		out.writeByte(blocks.length + 1);
		int offset = 0;
		out.writeInt(offset);
		for (byte[] block : blocks)
		{
			offset += block.length;
			out.writeInt(offset);
		}
		for (byte[] block : blocks)
		{
			out.write(block);
		}
		return out.bytes();
	}

	static byte[] png(int width, int height, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Two 16x16 blocks at 4 bits a pixel: block 0 all colour 0, block 1 a square of colour 1. */
	static byte[] pixels() throws IOException
	{
		Out out = new Out();
		out.writeShort(2);
		out.write(new byte[128]);
		for (int y = 0; y < 16; ++y)
		{
			for (int x = 0; x < 16; x += 2)
			{
				boolean inside = y >= 2 && y < 14;
				int left = inside && x >= 2 && x < 14 ? 1 : 0;
				int right = inside && x + 1 >= 2 && x + 1 < 14 ? 1 : 0;
				out.writeByte(left << 4 | right);
			}
		}
		return out.bytes();
	}

	/** Pages of a block number and 16 ARGB 4444 colours; each page is {block, colour 0, colour 1}. */
	static byte[] palettes(int[][] pages) throws IOException
	{
		Out out = new Out();
		out.writeShort(pages.length);
		for (int[] page : pages)
		{
			out.writeShort(page[0]);
			out.writeShort(page[1]);
			out.writeShort(page[2]);
			out.write(new byte[28]);
		}
		return out.bytes();
	}

	static int[] sprite(int colour)
	{
		return new int[] { 1, TRANSPARENT, colour };
	}

	/** Page t is monster type t, page t + TYPES its second frame: reddish squares. */
	static byte[] monsterPalettes() throws IOException
	{
		int[][] pages = new int[TYPES * 2][];
		for (int t = 0; t < TYPES; ++t)
		{
			int colour = 0xF000 | (0xC + t % 4) << 8 | (t % 3 * 3) << 4 | (t * 5 % 16);
			pages[t] = sprite(colour);
			pages[t + TYPES] = sprite(colour - 0x400);
		}
		return palettes(pages);
	}

	/** Hero 0-7, key icons 8-10, arrow 11, marker 12-13, panel 14, attack, defence, life icons. */
	static byte[] interfacePalettes() throws IOException
	{
		int[][] pages = new int[18][];
		for (int i = 0; i < 8; ++i)
		{
			pages[i] = sprite(i % 2 == 0 ? 0xF0AF : 0xF08D);
		}
		int[] icons = { 0xFFE0, 0xF00F, 0xFF00, 0xFFFF, 0xF0F0, 0xF080, 0, 0xFF44, 0xF44F, 0xF4F4 };
		for (int i = 8; i < 18; ++i)
		{
			pages[i] = sprite(icons[i - 8]);
		}
		pages[14] = new int[] { 0, 0xFFEB, 0 };
		return palettes(pages);
	}

	/** Page = tile number: walls, floor and stairs flat, items a bright square on the floor. */
	static byte[] tilePalettes() throws IOException
	{
		int[][] pages = new int[60][];
		for (int t = 0; t < 60; ++t)
		{
			pages[t] = new int[] { 1, 0xF765, 0xF000 | (8 + t % 8) << 8 | (t * 7 % 16) << 4 | (15 - t % 16) };
		}
		pages[0] = new int[] { 0, 0xF111, 0 };
		pages[31] = new int[] { 0, 0xF953, 0 };
		pages[32] = new int[] { 0, 0xF765, 0 };
		pages[35] = new int[] { 0, 0xF444, 0 };
		pages[36] = new int[] { 0, 0xFFFF, 0 };
		pages[37] = new int[] { 0, 0xF999, 0 };
		pages[56] = new int[] { 0, 0xFF50, 0 };
		return palettes(pages);
	}

	static byte[] tone(int notes) throws IOException
	{
		Out out = new Out();
		for (int i = 0; i < notes; ++i)
		{
			out.writeByte(0x40 + i);
		}
		return out.bytes();
	}

	static byte[] strings(String... lines) throws IOException
	{
		Out out = new Out();
		out.writeShort(lines.length);
		int offset = 0;
		StringBuilder text = new StringBuilder();
		out.writeShort(offset);
		for (String line : lines)
		{
			offset += line.length();
			out.writeShort(offset);
			text.append(line);
		}
		byte[] utf8 = text.toString().getBytes(StandardCharsets.UTF_8);
		out.writeInt(utf8.length);
		out.write(utf8);
		return out.bytes();
	}

	/** Step 0 opens the old man's wall into the nook with the life pot. */
	static byte[] steps() throws IOException
	{
		Out out = new Out();
		out.writeShort(STEPS);
		out.write(new byte[] { 1, 8, 4, FLOOR });
		for (int i = 1; i < STEPS; ++i)
		{
			out.write(new byte[] { 0, 0, 0, (byte) (35 | BLOCKED) });
		}
		return out.bytes();
	}

	/** Attack, defence, life and gold of each type. */
	static byte[] monsterTypes() throws IOException
	{
		int[][] special = { { 0, 0, 0, 0, 0 }, { 1, 120, 50, 100, 10 }, { 2, 200, 300, 500, 50 },
				{ 3, 130, 60, 80, 15 }, { 17, 150, 120, 300, 100 }, { 24, 300, 250, 400, 30 },
				{ 25, 350, 280, 500, 40 }, { 31, 400, 300, 600, 50 } };
		Out out = new Out();
		out.writeInt(TYPES);
		for (int t = 0; t < TYPES; ++t)
		{
			int[] stats = { t, 100 + 20 * t, 40 + 10 * t, 100 + 30 * t, 5 + t };
			for (int[] s : special)
			{
				if (s[0] == t)
				{
					stats = s;
				}
			}
			out.writeInt(stats[1]);
			out.writeInt(stats[2]);
			out.writeInt(stats[3]);
			out.writeShort(stats[4]);
		}
		return out.bytes();
	}

	/** One group a floor; unused cells, never shown, fill floors 41 to 48 at 100, 100. */
	static byte[] monsterCells() throws IOException
	{
		List<int[]> cells = new ArrayList<int[]>();
		for (int floor = 0; floor < FLOORS; ++floor)
		{
			for (int[] m : MONSTERS)
			{
				if (m[0] == floor)
				{
					cells.add(m);
				}
			}
		}
		int spare = CELLS - cells.size();
		for (int floor = 41; floor <= 48; ++floor)
		{
			int n = floor == 48 ? spare - 7 * (spare / 8) : spare / 8;
			for (int i = 0; i < n; ++i)
			{
				cells.add(new int[] { floor, 0, 100, 100 });
			}
		}
		Out out = new Out();
		out.writeInt(FLOORS);
		out.writeInt(cells.size());
		for (int floor = 0; floor < FLOORS; ++floor)
		{
			int size = 0;
			for (int[] c : cells)
			{
				size += c[0] == floor ? 1 : 0;
			}
			out.writeByte(size);
		}
		for (int[] c : cells)
		{
			out.write(new byte[] { (byte) c[0], (byte) c[1], (byte) c[2], (byte) c[3] });
		}
		return out.bytes();
	}

	/** Floor, x and y; unused entries at 100, 100, 100. */
	static byte[] triggers() throws IOException
	{
		Out out = new Out();
		out.writeShort(TRIGGERS);
		for (int i = 0; i < TRIGGERS; ++i)
		{
			int[] t = i < TRIGGERS_USED.length ? TRIGGERS_USED[i] : new int[] { 100, 100, 100, 2, 0 };
			out.write(new byte[] { (byte) t[0], (byte) t[1], (byte) t[2], (byte) t[3] });
			out.writeShort(t[4]);
		}
		return out.bytes();
	}

	/** Four header bytes, then every floor column by column; floors not built are walls. */
	static byte[] map() throws IOException
	{
		Out out = new Out();
		out.writeInt(0);
		for (int floor = 0; floor < FLOORS; ++floor)
		{
			String[] rows = null;
			for (int i = 0; i < MAP_FLOORS.length; ++i)
			{
				if (MAP_FLOORS[i] == floor)
				{
					rows = MAPS[i];
				}
			}
			for (int x = 0; x < 13; ++x)
			{
				for (int y = 0; y < 13; ++y)
				{
					int tile = 35 | BLOCKED;
					if (rows != null)
					{
						if (rows.length != 13 || rows[y].length() != 13)
						{
							throw new IllegalStateException("floor " + floor + " row " + y);
						}
						tile = LEGEND_TILES[LEGEND_CHARS.indexOf(rows[y].charAt(x))];
					}
					out.writeByte(tile);
				}
			}
		}
		return out.bytes();
	}

	static int[] op(int... bytes)
	{
		return new int[] { bytes[0], bytes.length > 1 ? bytes[1] : 0, bytes.length > 2 ? bytes[2] : 0,
				bytes.length > 3 ? bytes[3] : 0 };
	}

	/**
	 * Scripts: 0 new game, 1-6 stairs, 7 the old man's scene, 8 its jump target, 9 merchant, 10
	 * ending, 113 + f the floor select's script for floor f (a floor not built does nothing).
	 */
	static byte[] script() throws IOException
	{
		List<int[][]> scripts = new ArrayList<int[][]>();
		scripts.add(new int[][] { op(6, 0, 6, 11) });
		scripts.add(new int[][] { op(6, 1, 7, 1) });
		scripts.add(new int[][] { op(3, 0), op(9, 4) });
		scripts.add(new int[][] { op(6, 2, 10, 11) });
		scripts.add(new int[][] { op(6, 1, 10, 11) });
		scripts.add(new int[][] { op(6, 40, 8, 11) });
		scripts.add(new int[][] { op(6, 2, 7, 10) });
		scripts.add(new int[][] {
				op(1, 1), // the old man speaks
				op(10, 0), // face left
				op(0, 0, 0, 1), // walk left until the wall stops him
				op(17, 9, 4), // marker on the nook
				op(19, 2), // dialog
				op(31, 0), // step 0 opens the wall
				op(18), // marker off
				op(24, 0, 1), // counter 0 + 1
				op(13, 0, 1, 1), // if counter 0 == 1
				op(27, 2), // then the wisdom staff
				op(14), // else
				op(27, 1), // the wind staff
				op(25, 0, 1), // counter 0 - 1
				op(30, 0), // important info 0
				op(26, 1, 1, 2), // clear the stone before the staff
				op(15, 1, 6, 3), // the old man's trigger off
				op(20, 1, 2, 7), // the sign's story on again
				op(32, 0), // event result: 1000 gold
				op(2, SCRIPTED_MONSTER), // scripted battle
				op(9, 10), // wait
				op(12, 8) }); // jump
		scripts.add(new int[][] { op(8), op(28), op(1, 5) });
		scripts.add(new int[][] { op(29, 26) });
		scripts.add(new int[][] { op(1, 3), op(22) });
		// The floor select places the hero where the stairs do: scripts 0, 1, 3 and 5.
		while (scripts.size() < 113 + 49)
		{
			int floor = scripts.size() - 113;
			int stairs = floor == 0 ? 0 : floor == 1 ? 1 : floor == 2 ? 3 : floor == 40 ? 5 : -1;
			scripts.add(stairs < 0 ? new int[][] { op(8) } : scripts.get(stairs));
		}
		Out out = new Out();
		int count = 0;
		for (int[][] s : scripts)
		{
			count += s.length;
		}
		out.writeShort(count);
		out.writeShort(scripts.size());
		int start = 0;
		for (int[][] s : scripts)
		{
			out.writeShort(start);
			start += s.length;
		}
		for (int[][] s : scripts)
		{
			for (int[] instruction : s)
			{
				for (int b : instruction)
				{
					out.writeByte(b);
				}
			}
		}
		return out.bytes();
	}

	/** Speaker indexes into drawStatusBar's names. */
	static final int HERO = 0, OLD_MAN = 1, MERCHANT = 5, ITEM_NAMES = 9, HINT = 25;

	/**
	 * Entries: 0-5 story, 25-35 the merchant's slots, 36-50 the item texts, 52-76 the important
	 * info; each entry is a list of {speaker, line} pairs.
	 */
	static byte[] storyTexts() throws IOException
	{
		Object[][] entries = new Object[77][];
		entries[0] = new Object[] { HINT, "祭坛可以用金币提升能力" };
		entries[1] = new Object[] { OLD_MAN, "勇士，你终于来了，我在这座塔里等了你很久", OLD_MAN, "我来帮你一把吧", HERO, "谢谢老人家" };
		entries[2] = new Object[] { OLD_MAN, "右边的墙后藏着生命之壶" };
		entries[3] = new Object[] { HERO, "公主，我来救你了" };
		entries[4] = new Object[] { HERO, "这只怪物守着通道", HERO, "前面还有更多的魔物" };
		entries[5] = new Object[] { OLD_MAN, "去吧，愿你平安" };
		String[] shop = { "五十金币换一点攻击力，要吗", "五十金币换五把黄钥匙，要吗", "八百金币换一点防御力，要吗",
				"一千金币换一把黄钥匙，要吗", "二百金币换一点攻击力，要吗", "一把黄钥匙卖给我一百金币",
				"二百金币换攻击和四把黄钥匙", "二百金币换三把黄钥匙，要吗", "二千金币换三点攻击力，要吗",
				"一千金币换许多红钥匙，要吗", "四千金币换超级锤子，要吗" };
		for (int i = 0; i < shop.length; ++i)
		{
			entries[25 + i] = new Object[] { MERCHANT, shop[i] };
		}
		String[] items = { "按1键查看本层魔物", "按9键选择楼层", "按7键查看重要信息", "打碎身边的墙",
				"对僵尸和吸血鬼攻击加倍", "对龙的攻击力加倍", "上升到上一层", "下降到下一层", "瞬移到对称的位置，可用三次",
				"抵挡魔法攻击", "大量恢复生命", "打碎本层所有的墙", "能将岩浆化为平地", "打开本层所有黄门", "战斗收入加倍" };
		for (int i = 0; i < items.length; ++i)
		{
			entries[36 + i] = new Object[] { ITEM_NAMES + i, items[i] };
		}
		String[] info = { "四十层以上有魔法守卫", "两个魔导师夹击会损失一半生命", "圣盾可以抵挡魔法攻击",
				"祭坛可以提升能力", "商人会卖给你钥匙" };
		for (int i = 0; i < 25; ++i)
		{
			entries[52 + i] = new Object[] { HINT, i < info.length ? info[i] : "重要信息" + (i + 1) };
		}
		Out table = new Out();
		Out lines = new Out();
		StringBuilder text = new StringBuilder();
		int lineCount = 0;
		int textBytes = 0;
		for (Object[] entry : entries)
		{
			if (entry == null)
			{
				entry = new Object[] { HINT, "……" };
			}
			StringBuilder own = new StringBuilder();
			for (int i = 0; i < entry.length; i += 2)
			{
				String line = (String) entry[i + 1];
				lines.writeByte(line.length());
				lines.writeByte((Integer) entry[i]);
				own.append(line);
			}
			int length = own.toString().getBytes(StandardCharsets.UTF_8).length;
			table.writeByte(lineCount);
			table.writeByte(entry.length / 2);
			table.writeShort(textBytes);
			table.writeShort(length);
			lineCount += entry.length / 2;
			textBytes += length;
			text.append(own);
		}
		Out out = new Out();
		out.writeByte(entries.length);
		out.writeShort(lineCount);
		out.write(table.bytes());
		out.write(lines.bytes());
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		return out.bytes();
	}

	static class Out extends DataOutputStream
	{
		Out()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
