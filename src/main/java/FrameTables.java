/**
 * Static lookup tables of shorts: frameTable has six rows of nine, built at class load, and
 * flipTable has two single-value rows that Hero indexes by direction.
 */
public final class FrameTables {

	static short[][] frameTable = buildFrameTable();
	static short[][] flipTable = {{0}, {1}};

	static short[][] buildFrameTable() {
		return new short[][] {
			{0, 1, 2, 3, 4, 5, 6, 7, 8},
			{27, 27, 27, 27, 27, 27, 27, 27, 27},
			{0, 1, 2, 3, 4, 5, 6, 7, 8},
			{9, 10, 11, 12, 13, 14, 15, 16, 17},
			{18, 19, 20, 21, 22, 23, 24, 25, 26},
			{28, 28, 28, 28, 28, 28, 28, 28, 28}
		};
	}
}
