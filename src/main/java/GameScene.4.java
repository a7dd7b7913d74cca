/*
 * A Canvas keeps the playing field, a 70-slot object pool and the game-wide counters in static
 * arrays that all its methods share. buildCellList scans the 30-by-24 field into a compact list of
 * non-empty cells, resolving codes above 32 through neighbourCode. When an object is hit,
 * updateSprite adjusts the streak, score and progress counters and spawns pieces or drops through
 * addSprite. It then either applies cell rule 9 to the object or frees its slot with removeSprite.
 * addSprite increments gameState[24] for kinds 51–58 and 128–131, and removeSprite decrements it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {

	private static byte[] blockKinds = { 0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2,
			0, 0, 0, 3, 0, 1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0, 0, 0, 2, 1, 0,
			0, 0, 3, 0, 0 };
	/**
	 * updateSprite reads piece kinds from the row chosen by cellTable[kind][6]; for kinds 17–20 it
	 * reads rows pieceGroup and pieceGroup+1 in parallel, so the second row must be at least as
	 * long as the first.
	 */
	private static byte[][] frameOffsets = { { 0, 0 }, { 4, 3 }, { 6, 5 },
			{ 8, 7 }, { 10, 9 }, { 14, 13 }, { 16, 15 }, { 44, 31 },
			{ 32, 43 }, { 48, 35 }, { 36, 47 }, { 14, 14, 14 }, { 13, 13, 13 },
			{ 16, 10, 16, 10 }, { 9, 15, 9, 15 } };

	private GameController commands;

	private Image[] panelImages;
	private Image[] borderImages;
	private Image[] iconImages;

	private byte actionState;

	//объекты
	private static short[][] objects;

	/**
	 * Rows are indexed by object kind; column 4 serves as a horizontal extent in layout, column 5
	 * as a vertical one, column 6 selects a frameOffsets row, and a nonzero column 9 keeps the
	 * object after a hit instead of freeing it.
	 */
	private static byte[][] cellTable;

	//игровое поле
	private static byte[] mapCells;

	/**
	 * Element 0 is a cursor: the byte at the cursor is a hit count, the byte before it is a tile
	 * value offset by 61, and the cursor moves by 2 once that count is reached.
	 */
	private static byte[] collisionMap;

	//таблица управлении игрой
	private static byte[] gameState;

	//таблица счетчиков игры
	private static int[] counters;

	//таблицы кадровой анимации
	private static short[][] animFrames;

	//таблица клеток поля для отображения
	private byte[][] cellList;

	//бонусов
	private int bonus2 = 0;

	/**
	 * Builds the list of non-empty cells of the playing field.
	 */
	private void buildCellList() {
		try {
			// Capacity is fixed at 250 entries; with more non-empty cells the write throws, the
			// catch returns, and cellList keeps its previous value.
			byte[][] entries = new byte[250][3];
			int count = 0;

			// Columns are scanned right to left and rows bottom to top, with index col + row*30;
			// code 32 marks an empty cell.
			for (int col = 29; col >= 0; col--) {
				for (int row = 23; row >= 0; row--) {
					int code;
					if ((code = mapCells[col + row * 30]) != 32) {
						if (code > 32) {
							code = neighbourCode(col, row);
						}
						entries[count][0] = (byte) code;
						entries[count][1] = (byte) col;
						entries[count][2] = (byte) row;
						count++;
					}

				}
			}

			cellList = new byte[count][3];

			for (int i = 0; i < count; i++) {
				cellList[i][0] = entries[i][0];
				cellList[i][1] = entries[i][1];
				cellList[i][2] = entries[i][2];
			}

		} catch (Exception error) {
			return;
		}
	}

	/**
	 * Removes the sprite at the given index and updates related counters.
	 */
	private static void removeSprite(int index) {
		// The guard keeps the counter from dropping below zero; kind 0 marks the slot as free for
		// addSprite.
		if (((objects[index][0] >= 51 && objects[index][0] <= 58)
				|| (objects[index][0] >= 128 && objects[index][0] <= 131))
				&& gameState[24] > 0)
			gameState[24]--;
		objects[index][0] = 0;
	}

	/**
	 * Handles a hit on the object at the given index: updates counters and
	 * score, spawns its pieces and then removes or transforms it.
	 */
	private void updateSprite(int index, int phase) {
		short kind = objects[index][0];
		int scoreAward = 0;
		int pointsEarned = 0;

		if (gameState[44] == 0) {
			if (phase == 0) {
				// A hit on the same cellTable[kind][4] as the previous one extends the streak in
				// gameState[39]; any other value restarts it at 0.
				if (gameState[38] != cellTable[kind][4]) {
					gameState[38] = cellTable[kind][4];
					gameState[39] = 0;
				} else
					gameState[39]++;
			}

			if (gameState[14] == 0 && phase == 1
					&& cellTable[kind][4] == 8)
				return;

			// Kinds 21 and 22 take 15 off gameState[28] and everything else takes 1; at zero the
			// value is clamped, and while gameState[14] is 0 play stops.
			if (kind != 21 && kind != 22)
				gameState[28]--;
			else
				gameState[28] -= 15;

			if (gameState[28] <= 0) {
				gameState[28] = 0;
				if (gameState[14] == 0) {
					gameState[42] = 1;
					setPendingMove(((byte) (-1)), ((byte) (-1)));
					Object object = null;
					commands.stopAll();
				}
			}

			if (cellTable[kind][4] == 8) {
				if (phase == 0) {
					if (gameState[39] == 0)
						counters[11] += 50;
					else {
						byte counter;
						// The streak is capped, so the second hit in a row scores 100 and the
						// third 200, while the fourth and later score 400.
						if ((counter = gameState[39]) >= 3)
							counter = 4;
						counters[11] += counter * 100;
					}
				}

				if (kind >= 23 && kind <= 26 && phase == 0)
					bonus2 += 15;
			} else {

				// Base points depend on extent, from 10 at 48 up to 40 at 16; in phase 0 they
				// stand only while the streak is 0. In phase 1 the first hit sets gameState[39] to
				// -2 and keeps the base, and a repeat hit scores 300.
				if (cellTable[kind][4] == 48) {
					pointsEarned = 10;
				} else if (cellTable[kind][4] == 32) {
					pointsEarned = 20;
				} else if (cellTable[kind][4] == 24) {
					pointsEarned = 30;
				} else if (cellTable[kind][4] == 16) {
					pointsEarned = 40;
				}

				if (phase == 0) {
					if (gameState[39] != 0) {
						byte counter;
						if ((counter = gameState[39]) >= 3)
							counter = 4;
						pointsEarned = counter * 100;
					}
				} else if (phase == 1) {
					if (gameState[14] == 0) {
						if (gameState[39] != -2)
							gameState[39] = -2;
						else
							pointsEarned = 300;
					} else
						pointsEarned = 0;
				} else {
					pointsEarned = 0;
				}
				counters[11] += pointsEarned;

				if (cellTable[kind][6] != 0) {

					if (kind >= 17 && kind <= 20) {
						byte pieceGroup = cellTable[kind][6];

						// two rows of pieces laid out centred under the object
						for (int counter = 0; counter < frameOffsets[pieceGroup].length; counter++)
							for (int row = 0; row < 2; row++) {

								// Pieces are centred under a 48-wide object: with three pieces
								// each 16 wide they start at offsets 0, 16 and 32. The lower row
								// sits 8 pixels below the upper one.
								int spriteId = addSprite(
										objects[index][1]
												+ (48 - frameOffsets[pieceGroup].length
														* cellTable[frameOffsets[pieceGroup][0]][4])
												/ 2 + counter
												* cellTable[frameOffsets[pieceGroup][0]][4],
										objects[index][2]
												+ 16 + (row << 3),
										frameOffsets[pieceGroup + row][counter]);
								if (row == 0) {
									objects[spriteId][4] -= counter;
								} else {
									objects[spriteId][4] -= frameOffsets[pieceGroup].length
											- 1 - counter;
								}

								objects[spriteId][3] = (short) (objects[spriteId][2] - animFrames[objects[spriteId][5]][objects[spriteId][4]]);
							}

					} else {

						// The object splits into two halves: the left keeps its x, the right is
						// aligned to its right edge, and both are centred vertically by half the
						// extent difference.
						byte leftKind = frameOffsets[cellTable[kind][6]][0];

						if (objects[index][6] == 1) {
							if (leftKind == 10) {
								leftKind = 24;
							} else if (leftKind == 16) {
								leftKind = 26;
							}
						}

						int leftSlot = addSprite(objects[index][1],
								objects[index][2], leftKind);
						objects[leftSlot][1] = objects[index][1];
						objects[leftSlot][2] += (short) (
								(cellTable[kind][5]
										- cellTable[leftKind][5]) / 2);
						if (gameState[14] == 1) {
							if (leftKind == 8
									|| leftKind == 14) {
								objects[leftSlot][6] = 1;
							}
						}

						byte rightKind = frameOffsets[cellTable[kind][6]][1];
						int rightSlot = addSprite(objects[index][1],
								objects[index][2], rightKind);
						objects[rightSlot][1] = (short) (objects[index][1]
								+ cellTable[kind][4] - cellTable[rightKind][4]);
						objects[rightSlot][2] += (short) ((cellTable[kind][5]
								- cellTable[rightKind][5]) / 2);
					}
				} else if (kind == 21
						|| kind == 22) {
					if (objects[index][6] == 5)
						bonus2 += 47;
					else
						gameState[37] = 1;
				}
			}

			if (gameState[14] == 0) {
				gameState[30]++;
				if (cellTable[kind][4] != 8)
					gameState[29]++;

				if (collisionMap[0] < collisionMap.length
						&& gameState[29] == collisionMap[collisionMap[0]]) {
					if (collisionMap[collisionMap[0] - 1] > 0) {

						// Kind 59 is centred for a 16-wide drop; its column 5 is set from the
						// stored tile minus 61.
						int dropSlot = addSprite(
								objects[index][1]
										+ (cellTable[kind][4]
												- 16) / 2,
								objects[index][2], 59);
						objects[dropSlot][5] = normalizeTile(
								((byte) (collisionMap[collisionMap[0]
										- 1] - 61)));

						// keep the dropped object clear of solid tiles on either side
						if (tileAt(objects[dropSlot][2]
								+ 16 - 1,
								objects[dropSlot][1] + 4) == 1)
							objects[dropSlot][1] = (short) ((((objects[dropSlot][1] + 4)
									/ 8 + 1)
									<< 3) - 4);
						else {
							if (tileAt(objects[dropSlot][2]
									+ 16 - 1,
									objects[dropSlot][1] + 16
											- 1 - 4) == 1)
								objects[dropSlot][1] = (short) ((((objects[dropSlot][1]
										+ 16 - 1 - 4)
										/ 8)
										<< 3) - 16 + 4);
						}

						// Clamping y to 160 keeps the bottom edge at 176.
						if (objects[dropSlot][2] + 16 >= 176)
							objects[dropSlot][2] = 160;

					}

					collisionMap[0] += 2;
				}

				// mapCells[724] holds a hit count, and 722/723 hold halved coordinates; clearing
				// 724 disarms this drop.
				if (gameState[30] == mapCells[724]) {
					int extraSlot = addSprite(
							mapCells[722] << 1,
							mapCells[723] << 1,
							59);

					objects[extraSlot][5] = normalizeTile(
							(short) 80);
					mapCells[724] = 0;
				}
			} else {
				if (phase == 0)
					gameState[30]++;
				gameState[29]++;
				// After 17 hits gameState[17] advances unless the next value would end in 9 or
				// equal 99, in which case play stops instead; e.g. 7 advances to 8, but from 8
				// play stops.
				if (gameState[29] >= 17) {
					if (((gameState[17] + 1) % 10 != 9)
							&& (gameState[17] + 1 != 99)) {
						gameState[29] = 0;
						gameState[17]++;
						gameState[46] = gameState[17];
					} else {
						gameState[42] = 1;
						setPendingMove(((byte) (-1)), ((byte) (-1)));
						commands.stopAll();
					}
				}

				gameState[4] = 2;

				// Every 50 hits resets gameState[30] and calls spawnObject(1).
				if (gameState[30] >= 50) {
					gameState[30] = 0;

					spawnObject(1);
				}

			}
		} else {

			// Flag 0 counts up in gameState[21]; reaching 10 clamps it to 9 and awards 10000. Any
			// other flag awards flag*100, and the total is capped at 999999.
			if (objects[index][6] == 0) {
				gameState[21]++;

				if (gameState[21] >= 10) {
					gameState[21] = 9;
					counters[11] += 10000;
				}
			} else
				counters[11] += objects[index][6] * 100;

			if (counters[11] > 999999) {
				counters[11] = 999999;
			}
			raiseDifficulty();
			gameState[42] = 1;
			setPendingMove(((byte) (-1)), ((byte) (-1)));
			commands.stopAll();
		}

		// Kinds with a nonzero column 9 decrement their offsetTable[0] entry while it is above
		// zero and get cell rule 9. Those with extent 48 also shift by 8 on both axes, and all of
		// them stay alive.
		if (cellTable[kind][9] != 0) {
			int blockEvent = -1;

			if (kind == 1 || kind == 2)
				blockEvent = 0;
			else if (kind == 3 || kind == 4)
				blockEvent = 1;
			else if (kind == 5 || kind == 6)
				blockEvent = 2;
			else if (kind == 11 || kind == 12)
				blockEvent = 3;
			else if (kind >= 39
					&& kind <= 42)
				blockEvent = 4;

			else if (kind >= 27
					&& kind <= 30)
				blockEvent = 5;

			if (blockEvent >= 0)
				if (offsetTable[0][blockEvent] > 0)
					offsetTable[0][blockEvent]--;

			applyCellRule(index, 9);

			if (cellTable[kind][4] == 48) {
				objects[index][1] += 8;
				objects[index][2] += 8;
			}

			return;
		}
		removeSprite(index);
	}

	/**
	 * Picks a cell code from the neighbouring cells of the playing field.
	 */
	private static int neighbourCode(int col, int row) {
		// Later checks override earlier ones, and -1 falls back to 6. An out-of-range index stops
		// the checks and returns the code reached so far, which can still be -1.
		int code = ((-1));
		byte tile;

		try {
			if (((tile = mapCells[col + 1 + row * 30]) == 1)
					|| (tile == 2))
				code = 0;
			if ((tile = mapCells[col - 1 + row * 30]) == 0)
				code = 1;
			if (((tile = mapCells[col + (row + 1) * 30]) == 4)
					|| (tile == 5))
				code = 3;
			if ((tile = mapCells[col + (row - 1) * 30]) == 3)
				code = 4;
			if (code == -1)
				code = 6;
		} catch (Exception error) {
			return code;
		}
		return code;
	}

	/**
	 * Maps tile 38 to tile 39; other tiles are returned unchanged.
	 */
	private static short normalizeTile(short tile) {
		if (tile == 38)
			tile = 39;
		return tile;
	}

	/**
	 * Adds a new game sprite of the specified kind to the free slot in the
	 * sprite pool. Returns 0 when the pool is full.
	 */
	private int addSprite(int x, int y, int kind) {
		// свободная ячейка
		int slotSearch = 1;

		// Slot 0 is never allocated; the search covers slots 1–69 and yields 0 when all of them
		// are taken.
		while (objects[slotSearch][0] > 0) {
			if (++slotSearch == 70) {
				slotSearch = -1;
				break;
			}
		}

		int slot = slotSearch;
		if (slotSearch == -1)
			return 0;

		objects[slot][0] = (short) kind;
		objects[slot][1] = (short) x;
		objects[slot][2] = (short) y;
		objects[slot][3] = 0;
		objects[slot][4] = 0;
		objects[slot][5] = 1;
		objects[slot][6] = 0;

		if ((kind >= 51 && kind <= 58)
				|| (kind >= 128 && kind <= 131)) {

			gameState[24]++;
			// For these kinds column 4 stores y+32.
			objects[slot][4] = (short) (objects[slot][2] + 32);
		} else {
			if (kind == 59) {
				// Column 3 goes negative in proportion to the distance above 176; y=160 gives -4.
				objects[slot][3] -= (176 - y) / 4;
			} else {
				if (kind >= 1 && kind <= 26) {
					objects[slot][5] = 1;
					// Kinds 1–26 start four frames before the middle of table 1, and column 3 is y
					// minus that frame's value.
					objects[slot][4] = (short) (animFrames[objects[slot][5]].length / 2 - 1 - 3);
					objects[slot][3] = (short) (objects[slot][2] - animFrames[objects[slot][5]][objects[slot][4]]);
				}
			}
		}
		return slot;
	}

}
