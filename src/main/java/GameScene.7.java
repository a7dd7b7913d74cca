/*
 * Draws one frame and advances the game's state in the same call. gameState[19] selects the menu
 * or message pages, gameState[12] a title card, and gameState[13] the phase: intro (2, 1), play,
 * end of a run (5), stage clear (6), stage change (7) and final tally (8). gameState[14] picks
 * between two modes: mode 0 has a timer and 40 stages, and mode 1 has timed spawns and 99 stages.
 * All state sits in shared static arrays. During play each call updates and draws object slots 69
 * down to 1, draws the player in slot 0, splits marked objects and runs the tick timers. It then
 * moves the player with falling and landing snaps, and steps the end-of-run or clear countdown.
 * Any exception cuts the frame short without being reported.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {
	/**
	 * Stage-to-group table indexed by gameState[17] (0–39). Phase 7 compares neighbouring entries,
	 * so stage 3 starts a new group because bgIndex[2] is 1 and bgIndex[3] is 2.
	 */
	private static byte[] bgIndex = {0,1,1,2,2,2,3,3,3,4,4,4,5,5,5,5,6,6,6,6,7,7,7,7,8,8,8,8,9,9,9,9,10,10,10,10,11,11,11,11};
	private static byte[] blockKinds = {0,2,0,3,1,0,0,0,3,
										0,0,1,2,0,0,0,3,0,
										1,2,0,2,3,2,1,0,2,
										1,0,0,0,0,2,1,0,0,
										0,3,0,0};
	private static byte[][] frameOffsets = {{0,0},{4,3},{6,5},{8,7},{10,9},{14,13},{16,15},{44,31},{32,43},
											{48,35},{36,47},{14,14,14},{13,13,13},{16,10,16,10},{9,15,9,15}};

  /**
   * Set to true on every call while GS_ANIM_FLAG equals 1.
   */
  private boolean exitRequested;

  private static final byte INDEX_BG = 18;
  private static final byte INDEX_MENU_CONTINUE = 36;
  private static final byte INDEX_MENU_START = 37;
  private static final byte INDEX_MENU_LEVEL = 38;
  private static final byte INDEX_MENU_BACK = 39;
  private static final byte INDEX_MENU_EXIT = 40;
  private static final byte INDEX_MSG_INFO_FULL = 4;
  private static final byte INDEX_MSG_INFO_FULL2 = 5;
  private static final byte INDEX_MSG_TITLE_INFO = 6;
  private static final byte INDEX_MSG_INFO_ENTER = 0;
  /**
   * Added both to record slot 5 and to character tile 156, so each value selects its own slot and
   * sprite.
   */
  private byte charOffset = 0;

  private static final byte INDEX_MSG_BATTLE = 13;
  private static final byte INDEX_MSG_COVER_READY = 16;
  private static final byte INDEX_MSG_COVER_GO = 17;

  //特殊物件数据
  private static final byte OBJ_CHRO=1;
  private static final byte OBJ_ZAKO=69;
  private static final int OBJ_PANG=128;
  private static final int OBJ_PUT=129;

  //可调变量
  private int bonus2 = 0;

  private SoundPlayer commands;
  private static Image[] bgImages;
  private Image[] bubbleImages;
  private Image[] chipImages;
  private Image[] panelImages;
  private Image[] borderImages;
  private Image backgroundImage;
  private Image backgroundOverlay;
  private String[] texts;

  // 分数显示
  private static StringBuffer numberBuffer;

  /**
   * Highlighted entry of the five-item menu.
   */
  private byte lastCursor;

  private byte actionState;

  /**
   * Reset to 0 whenever phase 8, or phase 7 after a mode 1 run ends, is entered.
   */
  private int fadeProgress=0;

  // 绘图区
  private static Graphics screenGraphics;

  /**
   * Released to null each time a clear or tally sequence moves on.
   */
  private static byte[] collisionMap;

  /**
   * Slot 0 is the player and slots 1–69 are other objects. Column 0 is the kind (0 or less means
   * empty), columns 1 and 2 the position passed to drawTile, and the remaining columns are
   * per-kind counters.
   */
  private static short[][] objects;
  /**
   * Per-kind draw data. In [0] the low six bits give the tile set minus one and bits 0x40 and 0x80
   * pick odd-tick behaviour; [1] is the frame, [4] and [5] the size, and a nonzero [6] adds the
   * kind to the periodic updateSprite pass.
   */
  private static byte[][] cellTable;

  /**
   * Byte-sized state, so tick counters stored here must stay below 128 or they wrap negative.
   */
  private static byte[] gameState;

  private static final byte GS_GAME_PHASE=13;
  /**
   * 0 after the player lands and 1 while airborne; at 2 the whole movement and collision step is
   * skipped.
   */
  private static final byte GS_COLLISION_STATUS=27;
  /**
   * 0 is normal play, 1–4 count up to 5 after a run ends, 5–9 is the knock-away motion, and 10–19
   * count up to phase 5.
   */
  private static final byte GS_ANIM_FLAG=41;
  /**
   * Values 1–4 count up each call, and reaching 5 ends the stage.
   */
  private static final byte GS_CLEAR_PHASE=42;

//游戏控制
  private static int[] counters;
  /**
   * flagBits[0] is a bit mask: bit 8 and bit counters[0] are cleared when a round starts, and the
   * whole mask is zeroed when phase 5 begins.
   */
  private static long[] flagBits;
	/**
	 * animFrames[0] holds the vertical step per tick of the knock-away motion. Its index lives in
	 * objects[0][4] and stops at the last entry, which then repeats.
	 */
	private static short[][] animFrames;

  private static final byte CN_SCORE=11;
  private static final byte CN_SCORE_TOP=12;

private void drawScreen(Graphics gg) {
		try{
	// A nonzero gameState[19] shows a page over everything. The play branch below runs only when
	// it is 0 and gameState[12] lies outside 0–3.
	if (gameState[19] != 0) {
	    drawHeader(gg, 40, 0);

		    if (gameState[19] == 1) {
	      // 菜单画面
	      int baseY = 104;

	      drawHeaderBar(gg, texts[INDEX_BG]);

	      GameCanvas.fillTiled(gg, panelImages[2], 0, 23, 320, 23, true);

	      gg.setClip(0, 0, 320, 240);

	      gg.drawImage(backgroundOverlay, 40, 59, 20);

	      // Five menu entries start at y 104; lastCursor marks the chosen one.
	      drawMenuList(
	        gg,
	        new String[] {
	          texts[INDEX_MENU_CONTINUE],
	          texts[INDEX_MENU_START],
	          texts[INDEX_MENU_LEVEL],
	          texts[INDEX_MENU_BACK],
	          texts[INDEX_MENU_EXIT]
	        },
	        baseY,
	        5,
	       lastCursor,
	        20,
	        3);

	    }else if (gameState[19] > 1) {
		      gg.setClip(0, 0, 320, 240);
		      if (gameState[19] == 2) {
		        // Pages 2 and 3 share a title and second line and differ only in the first line.
		        drawMessagePage(
		          gg,
		          texts[INDEX_MSG_TITLE_INFO],
		          texts[INDEX_MSG_INFO_FULL] + "\n" + texts[INDEX_MSG_INFO_FULL2]);
		      } else if (gameState[19] == 3) {
		        drawMessagePage(
		          gg,
		          texts[INDEX_MSG_TITLE_INFO],
		          texts[INDEX_MSG_INFO_ENTER] + "\n" + texts[INDEX_MSG_INFO_FULL2]);
		      }
	   }
	 } else if ((gameState[12] >= 0) && (gameState[12] <= 3)) {
      // The title card wins over the phase tests below, so any code that sets gameState[12] to 0
      // sends the next frame here.
      clearScreen(gg);

      Object obj = null;
      String word;
		      if(gameState[14]==0)
		      {
		      	word =texts[INDEX_MSG_BATTLE];
		      }else if(gameState[44]==0)
		      {
		      	word =texts[INDEX_MSG_COVER_READY];
		      }else{
		      	word =texts[INDEX_MSG_COVER_GO];
		      }
      drawTextLine(gg, 0, 90, word, 1);

      if (gameState[44] == 0) {
        // The stage is shown one-based: gameState[17] = 0 displays 1.
        drawTextLine(gg, 0, 120, texts[69] + " " + (gameState[17] + 1), 1);
      }

      // Moving 0 to 1 records that the card has been drawn at least once.
      if (gameState[12] == 0) {
        gameState[12] = 1;
      }
      return;

   } else if (gameState[GS_GAME_PHASE] == 7) {

      // Resetting to 0 makes the next call show the title card first.
      gameState[12] = 0;
      // Mode 0 ends once the stage index reaches 40 and mode 1 once it reaches 99; either way the
      // game goes to the final tally.
      if (((gameState[14] == 0) && (gameState[17] >= 40))
          || ((gameState[14] == 1) && (gameState[17] >= 99))) {
        setPendingMove((byte) -1, (byte) -1);
        fadeProgress = 0;
        gameState[12] = 0;
        gameState[GS_GAME_PHASE] = 8;
        gameState[11] = 9;
        return;
      }
      if (gameState[14] == 0)
        {
		      // Relies on gameState[17] being at least 1. For example, stage 3 gives bgIndex[2] =
		      // 1 and bgIndex[3] = 2, so the group changed and phase 6 runs again. Within a group
		      // the phase stays 7.
		      if (bgIndex[gameState[17] - 1] != bgIndex[gameState[17]]) {
		        gameState[GS_GAME_PHASE] = 6;
		        gameState[11] = 16;
		        return;
		      }
		      return;
        }

		      if (gameState[44] == 0 ) {
		        // Holds for stages 19, 39, 59 and 79 only. It turns on the gameState[44] round,
		        // which is then cleared again at the next pass through this phase.
		        if (((gameState[17] % 20) == 19) && (gameState[17] >= 19) && (gameState[17] <= 79)) {
		          gameState[44] = 1;
			      return;
		        }
		      }else{
		      	gameState[44] = 0;
		      }
     gameState[GS_GAME_PHASE] = 7;
        gameState[11] = 16;
        return;
    } else if (gameState[GS_GAME_PHASE] == 8) {
     	 clearScreen(gg);
     	 drawFrame(30, 12, 0, 16);
      int pid;

      		// The tile switches from frame 2 to frame 8 after 20 ticks.
      		if(gameState[15]<20){
      			pid=2;
      		}else{
      			pid=8;
      		}

      drawTile(2, 32, 32, 25 + 64 + 15, 60 + 60, pid, true, 0, 0);

      drawTile(OBJ_CHRO, 16, 16, 8 + 4, 56, 156 + charOffset, true, 0, 0);

      gg.setClip(0, 0, 320, 240);

      drawTextLine(gg, 52, 78, texts[19], 4);
      drawTextLine(gg, 268, 78, "50000", 8);
      // Lives are shown with their worth. For example, gameState[21] = 3 shows "*3" and "30000",
      // matching the 10000 per unit added when the tally starts.
      drawTextLine(gg, 72, 102, "*" + (gameState[21]), 4);
      drawTextLine(gg, 268, 102, (gameState[21])+"0000", 8);
      drawTextLine(gg, 52, 126, texts[20], 4);
      drawTextLine(gg, 268, 126, "" + counters[CN_SCORE], 8);
      drawTextLine(gg, 0, 206, texts[21], 1);
      drawTextLine(gg, 0, 230, texts[22], 1);
      // After 40 ticks control returns to phase 7.
      if (++gameState[15] > 40) {
        gameState[GS_GAME_PHASE] = 7;
      }

      return;
    } else {
								      // All play drawing is confined to the 240×176 area at
								      // (40,59) until a branch widens the clip for text.
								      gg.setClip(40, 59, 240, 176);

								      if (gameState[19] == 0) {
								      	gg.drawImage(backgroundImage,40, 59, 20);
								        drawCells(gg,  40,51);
								      }

								      drawHeader(gg, 40, 0);

								      if(gameState[44]!=0&&gameState[19] == 0){
	      drawSlots(gg);}

      if(gameState[GS_GAME_PHASE]==5)
      {
            // gameState[15] counts ticks since the run ended.
            try{gameState[15]++;

	        if (counters[10] <= 0) {
	          if (gameState[15] < 20) {
	            gg.setClip(0, 0, 320, 240);
	            drawLabel(gg, 40 + 105, texts[49]);
	          }
	        }
	        // With time left the timeout label is skipped by jumping straight to tick 20.
	        if (counters[10] > 0) {
	          if (gameState[15] < 20) {
	            gameState[15] = 20;
	          }

	        }
	        if (gameState[15] >= 20) {
	          if (gameState[15] == 20) {
	             // Tick 20 spends one unit of gameState[21]. If that leaves 0 or more, the round
	             // restarts through the title card; if it goes negative, nothing further happens
	             // this tick and the end label runs from tick 21.
	             if(--gameState[21]>=0 )
	          {
	            gameState[12] = 0;
	            GameCanvas.setInt(1,5+charOffset , counters[14]);
	            return;
	            }

	          } else {
        	  if(gameState[14]==0){
	                gg.setClip(0, 0, 320, 240);
					drawLabel(gg, 40 + 105,  texts[50]);
	            // Mode 0 leaves after 60 ticks or when takeFlag(8,true) returns 1, zeroing and
	            // storing the score.
	            if (gameState[15] >= 60||takeFlag(8,true)==1) {
	              gameState[12] = 0;
	              gameState[GS_GAME_PHASE] = 6;
	              gameState[11] = 16;
	              counters[CN_SCORE] = 0;
	              GameCanvas.setInt(1,4,  counters[CN_SCORE]);
	              return;
	            }
          	}else {
	             gg.setClip(0, 0, 320, 240);
					drawLabel(gg, 40 + 105,  texts[50]);
                // Mode 1 stores records and goes to phase 7 instead.
                if (gameState[15] >= 60 ||takeFlag(8,true)==1) {
        	     GameCanvas.setInt(1,5+charOffset ,  counters[14]);
                  GameCanvas.saveRecords(1, "pang3");
                  setPendingMove((byte) -1, (byte) -1);
                  fadeProgress = 0;
                  gameState[12] = 0;
                  gameState[GS_GAME_PHASE] = 7;
                  gameState[11] = 9;
                }
              }
            }
          }
         } catch (Exception r) {

    }
	         return;

      }

      if (gameState[GS_GAME_PHASE] == 6) {

      // The player is drawn in frame 8 while the clear screen runs.
      drawTile(2, 32, 32, objects[0][1], objects[0][2]+4, 8, true, 0, 0);
       if(gameState[44]==0 ){
      		Object obj = null;
      		String word;
	      		if(gameState[14]==0)
	      		{
	      			word =texts[51];
	      		}else {
	      			if(gameState[17]==99){
	      				word =texts[52];
	      			}else if(gameState[17]>99){
	      				word =texts[53];
	      			}else{
	      			word =texts[54];
	      			}
	      		}
      int posX;
      // The label slides 8 pixels per tick and stops at 76. For example, tick 5 gives 48, and from
      // tick 9 on it stays at 76.
      if((posX = 8 + gameState[15] * 8) > 76){
      	posX = 76;
      }
       gg.setClip(0, 59, 320, 176);
      gg.setColor(0xFFEF4A);
      drawLabel(gg,  posX, word);

        if (gameState[15] >= 10) {
        if (gameState[14] == 0) {
        	// In mode 0 the time bonus is added exactly once, at tick 10. For example,
        	// counters[10] = 12 adds 600, the score is capped at 999999, and the best stage and
        	// score are then stored.
        	if (gameState[15] == 10) {
          		counters[CN_SCORE] += (counters[10] * 50);

	          	if (counters[CN_SCORE] > 999999) {
	          	 	counters[CN_SCORE] = 999999;
	        	}
       		raiseDifficulty();

         	if(gameState[14] == 1 && counters[CN_SCORE] > counters[14])
    		{
       		counters[14] = counters[CN_SCORE];
        	gameState[4]=2;

    }

       		  GameCanvas.setByte(1, 3, gameState[18]);
         	  GameCanvas.setInt(1,4,  counters[CN_SCORE]);
         		GameCanvas.saveRecords(1, "pang3");
        	}

        	drawFrame(26, 7, 16, 60);
          int zakoOffset = 0;

            screenGraphics.setClip(0, 0, 320, 240);
       	 	drawTextLine(gg, 0, 115, texts[23], 1);
       		// Shows the bonus sum, e.g. "50*12 = 600".
       		drawTextLine( gg, 0, 135, "50*" + counters[10] + " = " + (counters[10] * 50), 1);
        } else if(gameState[17]==99 ){
        	gameState[17]++;
        	gameState[15]=0;
        }else{
	        gg.setClip(0, 0, 320, 240);
	        gg.setColor(0);

	        gg.fillRect( 40, 59 + 78, 240, 20);

	        // The prompt blinks two ticks on and two ticks off.
	        if (gameState[15] % 4 < 2) {
	          drawTextLine(gg, 0, 59 + 80, texts[24], 1);
	        }
        }
        }
      }

	      // Needs at least 20 ticks. Mode 0 and the gameState[44] round move on by themselves from
	      // tick 40; otherwise only takeFlag(8,true) returning 1 moves on.
	      if (gameState[15] >= 20 && (((gameState[14] == 0 || gameState[44] == 1) && gameState[15] >= 40 ) ||takeFlag(8,true)==1))
	        {
	          // Stage 40, or anything above 99, goes to the final tally; every other stage goes to
	          // phase 7, and mode 1 advances the stage here.
	          if ((gameState[17] != 40) && (gameState[17] <= 99)) {
	            if (gameState[14] == 1) {
	              GameCanvas.setInt(1,5+charOffset ,  counters[14]);
	              GameCanvas.saveRecords(1, "pang3");
	              gameState[17]++;
	            }
	            gameState[GS_GAME_PHASE] = 7;
	          } else {
	            setPendingMove((byte) -1, (byte) -1);
	            gameState[GS_GAME_PHASE] = 8;
	            gameState[15] = 0;
	 			 		// The old image reference is dropped and gc runs before the reload, so
	 			 		// both images need not be held at once.
	 			 		bgImages[0] = null;
						System.gc();
						bgImages[0] = Image.createImage("/0.png");

	            // End bonus of 50000 plus 10000 per remaining gameState[21]. For example, 2 left
	            // adds 70000, as phase 8 displays.
	            counters[CN_SCORE] += 50000;
	            counters[CN_SCORE] += (gameState[21] * 10000);

	            // 更新最高分
	            if ((gameState[14] == 1) && (counters[CN_SCORE] > counters[CN_SCORE_TOP])) {
	              // A new top score sets gameState[43] to 1, or to 2 when it also beats
	              // counters[20]. The same pattern recurs at the run's end and at a stage clear.
	              counters[CN_SCORE_TOP] = counters[CN_SCORE];
	              GameCanvas.setInt(1,5+charOffset ,  counters[14]);
	              counters[16] = 0;
	              gameState[43] = 1;
	              if ((counters[CN_SCORE_TOP] > counters[20])) {
	                counters[20] = counters[CN_SCORE_TOP];
	                counters[19] = 0;
	                gameState[43] = 2;

	              }
	            }
	          }
	          collisionMap = null;

		            System.gc();

	        }
	        // Keeps the counter within 40–50, so the tick-40 test stays true and the byte cannot
	        // wrap.
	        if(++gameState[15]>50){
			 			gameState[15]=40;
			 		}
	        return;
	      }

	     // Slots run from high to low. Updates pause while the end-of-run or clear countdown runs,
	     // but objects are still drawn.
	     for (int i = OBJ_ZAKO; i > 0; i--) {
        if (objects[i][0] > 0) {
          if ((gameState[GS_ANIM_FLAG] == 0) && (gameState[GS_CLEAR_PHASE] == 0)) {
            updateObject(i);
          }

          short kindno;
          // The kind is read again because updateObject can empty the slot. Kind 59 is drawn only
          // when objects[i][6] is even, which makes it blink.
          if ((kindno = objects[i][0]) > 0 && (kindno != 59 || objects[i][6] % 2 == 0))
          {
          // These kinds get drawEntity and may also get the regular tile below.
          if ((kindno == 51)
              || (kindno == 56)
              || (kindno == 57)
              || (kindno == 58)
	          || (kindno == OBJ_PANG)
		          || (kindno == OBJ_PUT)) {

		          	drawEntity(i);
		          }

          int y_p = 0;
                // Kinds up to 50 are hidden when bonus2 is odd and below 16. For example, 15 hides
                // them and 14 shows them; 0 always shows them.
                if ((kindno > 50) || ((bonus2 / 8) > 1) || (bonus2 % 2 != 1)) {

                if ((kindno != 21) && (kindno != 22)) {
                // Kinds 111–115 are not drawn until column 3 reaches 6.
                if ((kindno >= 111) && (kindno <= 115)) {
                	if (objects[i][3] < 6){
                    continue;
                  }

                    if (objects[i][4] == 1) {
                      y_p = 1;
                    }
          	} else if (((kindno >= 68) && (kindno <= 71)) || kindno == 88 || kindno == 95) {

                  // The offset is half of column 3; for example, 7 gives 3.
                  y_p = objects[i][3] / 2;
                } else if (kindno == 59) {
                	short frame=objects[i][5];

                	// The frame is written into the shared cellTable row, so it applies to this
                	// kind-59 object. Frame 80 adds the stage's last digit: stage 23 gives 83.
                	cellTable[kindno][1]=(byte)frame;
                		if (frame==80) {

                		cellTable[kindno][1] +=gameState[17]%10;
          			}
                } else if ((gameState[40]%2) == 1) {

	                  // On odd gameState[40] ticks, 0x40 kinds shift their frame by 2 for the
	                  // listed ranges, −2 for 25 and 26, 0 for 128 and 129, and 1 for the rest.
	                  // 0x80 kinds skip drawing on those ticks.
	                  if ((cellTable[kindno][0] & 0x40) != 0) {

	                    if ((kindno != 23) && (kindno != 24) && ((kindno < 27) || (kindno > 30))
	                        && ((kindno < 39) || (kindno > 42)) && ((kindno < 35) || (kindno > 38))
	                        && ((kindno < 47) || (kindno > 50))) {
	                      if ((kindno != 25) && (kindno != 26)) {
	                        if ((kindno != OBJ_PANG) && (kindno != OBJ_PUT)) {
	                          y_p = 1;
	                        }
	                      } else {
	                        y_p = -2;
	                      }
	                    } else {
	                      y_p = 2;
	                    }
	                  } else if ((cellTable[kindno][0] & 0x80) != 0) {
	                    continue;
	                  }
	                }
                } else if (objects[i][6] == 5) {
                			y_p=1;
           	   		}

                // The tile set is 1 plus the low six bits; for example, 0x43 gives set 4.
                int frameNo =1 + (cellTable[kindno][0] & 0x3f);

                int addWidth =cellTable[kindno][4];

                int addHeight =cellTable[kindno][5];

	        	drawTile(frameNo,addWidth,addHeight, objects[i][1], objects[i][2]+4, cellTable[kindno][1] + y_p,true,0,0);

		        // Kinds 21 and 22 get a 16×16 overlay with frame 41 when column 6 is 5, otherwise
		        // frame 59.
		        if ((kindno == 21) || (kindno == 22)) {
		        	int memoY;
		        	if(objects[i][6] == 5) {
		        	 memoY=41;
		        	}else{
		        	 memoY=59;
		        	}

		             drawTile(OBJ_CHRO, 16, 16,  objects[i][1] + 8, objects[i][2] + 8 + 4,memoY, true, 0, 0);
		        }
                }

          }
        }
      }

       // 主角
       if (objects[0][2] > 0&& objects[0][2] + 32 < 320) {

         // An odd gameState[31] adds a wing sprite that alternates between frames 24 and 25 with
         // the tick parity.
         if ((gameState[31] % 2) == 1) {
	          int wing;
	          if ((gameState[40] % 2) == 0) {
	            wing = 24;
	          } else {
	            wing = 25;
	          }
        		  drawTile(OBJ_CHRO, 32, 32, objects[0][1], objects[0][2]+4, wing, true, 0, 0);
         }

         // The body is skipped on odd objects[0][6], so the player blinks while that column counts
         // down each tick.
         if (objects[0][6]%2==0) {

         int kindno = cellTable[0][1];
          int extra = 0;

          // Frame adjustments: base 0 alternates with tick parity when gameState[33] is 0, base 5
          // becomes 15 on odd ticks, and bases up to 4 shift by 10 when gameState[22] is 1 (e.g. 2
          // becomes 12).
          if ((kindno == 0) && (gameState[33] == 0)) {
            extra = (gameState[40] % 2);
          } else if ((kindno == 5) && (gameState[40] % 2) == 1) {
            kindno += 10;
          }

          if ((kindno <= 4) && (gameState[22] == 1)) {
            kindno = kindno + 10;
          }

	         drawTile(2, 32, 32,  objects[0][1], objects[0][2] +4, kindno + extra,true,0,0);
         }

        }
        int memory=0;

       short kindno;

	     // A second pass after all sprites are drawn, so score numbers appear on top.
	     for (int i = OBJ_ZAKO; i > 0; i--) {
	        if ((kindno = objects[i][0]) == 67) {
	          int playerBonus;
	          // Column 5 is read as an unsigned byte: −56 becomes 200 and is shown as "20000".
	          if ((playerBonus = objects[i][5]) < 0) {
	            playerBonus += 256;
	          }
	          numberBuffer.delete(0, numberBuffer.length());
	          numberBuffer.append(playerBonus*100);
	         drawTextAt(gg,  objects[i][1] +  (numberBuffer.length()-16) / 2 +  40, objects[i][2] +  8 + 4,numberBuffer.toString());

	        }else
	        if (((kindno == 111)||(kindno == 113) ||(kindno == 115)) && objects[i][4]==0) {
	        	// The loop descends, so this keeps the lowest matching slot. Setting column 4 to 1
	        	// prevents that object from splitting again, and at most one object splits per
	        	// call.
	        	memory=i;
	        	objects[i][4]=1;
	        }
	      }

	      // 分裂出三个新物件
	      if (memory !=0){

			      	// Three children take the parent's position and kind, with column 3 set to 2,
			      	// 4 and 6 ((o+1)<<1), column 5 set to 4 and column 4 set to −1. The parent
			      	// stays.
			      	for(int o=0;o<3;o++){
		          		int slokid = addSprite(objects[memory][1], objects[memory][2], objects[memory][0]);

		          		objects[slokid][3]=(short)(o+1<<1);
		         		objects[slokid][5]=4;
		          		objects[slokid][4]=-1;

		          	}
		}

        // Phase 2 shows texts[55] for 11 ticks, then moves to phase 1.
        if (gameState[GS_GAME_PHASE] == 2) {
          gg.setClip(0, 0, 320, 240);
			drawLabel(gg, 40 + 36,  texts[55]);

          if (++gameState[15] > 10) {
            gameState[GS_GAME_PHASE] = 1;
            gameState[15] = 0;
          }
          return;
        } else if (gameState[GS_GAME_PHASE] == 1) {
          // texts[56] is shown on the first two ticks, then every other tick.
          if ((gameState[15] < 2) || ((gameState[15] % 2) == 0)) {
          	gg.setClip(0, 0, 320, 240);

        			drawLabel(gg, 40 + 36,  texts[56]);
          }
          if (++gameState[15] > 10) {
            gameState[GS_GAME_PHASE] = 3;
            gameState[GS_ANIM_FLAG] = 0;
            if (gameState[14] == 0) {
              gameState[15] = 0;
            } else {
              // Mode 1 starts at 48, so the spawn test passes on the first play tick.
              gameState[15] = 48;
            }
            flagBits[0] &= ~(1L<<8);

            flagBits[0] &= ~(1L<<counters[0]);
           	if(gameState[44]==0){
           		sendKey(0,1);
           		return;
            }
          }
          return;
        }

      // Per-tick timers run only while neither countdown is active.
      if ((gameState[GS_ANIM_FLAG] == 0) && (gameState[GS_CLEAR_PHASE] == 0)) {
        gameState[15]++;

        if (gameState[14] == 0) {

            // The counter cycles 1–8 then 0, so the timer drops once every 9 ticks, and not at all
            // while bonus2 runs.
            if (gameState[15] > 8) {
              gameState[15] = 0;
            }

            if ((gameState[15] == 0) && (bonus2 == 0)) {
              counters[10]--;

              // The timer hitting 20 sends key 1. At 0 the run ends: GS_ANIM_FLAG is set to 1 and
              // all sound stops.
              if (counters[10] == 20) {
                sendKey(1, 1);
              } else if (counters[10] <= 0) {
                // 时间用完
                objects[0][6] = 0;
               	objects[0][4] = 0;
                gameState[GS_COLLISION_STATUS] = 1;
                gameState[GS_ANIM_FLAG] = 1;
                setPendingMove((byte) -1, (byte) -1);

        	    commands.stopAll();

                 return;
              }
            }
          } else if(gameState[15]>=48-(gameState[17]/10<<1))
			{
	        	// The spawn interval is 48 minus twice the stage's tens digit: stage 25 gives 44
	        	// ticks and stage 99 gives 30.
	        	gameState[15] = 0;

			if (gameState[44] == 0 && bonus2 == 0){
	        	spawnObject(0);}
			}
	        if (gameState[26] > 0){
	          gameState[26]--;
	        }

            if (objects[0][6] > 0) {
          	objects[0][6]--;
            }

           // Cycles 0–5; its parity drives the blinking and bobbing above.
           if(++gameState[40] == 6) {
	          	gameState[40]=0;
	  	}

	        if (bonus2 > 0) {

	          bonus2--;
	          int showTime;
	          // bonus2 is decremented before display. For example, 40 becomes 39 and shows 4; the
	          // shown value is capped at 7.
	          if((showTime = bonus2 / 8) > 7){
	          	showTime = 7;
	          }

			  drawTextLine(gg, 0, 8 * 10, texts[135] + " " + (showTime), 1);

	        }

            if(gameState[35]>0){

	          gameState[35]--;

            }

			// Values above 1 count down and go straight to 0. Exactly 1 stays put and keeps the
			// wings drawn.
			if(gameState[31]>1 && --gameState[31]==1){
	      			gameState[31]=0;
	      	}

	 	// Every 3 ticks, objects of kinds 1–50 get updateSprite if their cellTable[kind][6] is
	 	// set, or all of them in mode 1. The timer stops when none are found.
	 	if(gameState[37]>0 && --gameState[37] <=0){
	  				gameState[37]=3;
	           		boolean zakoon = false;

						 for (short zako = OBJ_ZAKO; zako > 0; zako--) {
		              if ((objects[zako][0] >= 1) && (objects[zako][0] <= 50) &&( cellTable[objects[zako][0]][6] !=0||gameState[14]==1)) {
		                updateSprite(zako, 1);

		                zakoon = true;
		              }
	            	}

	            	if (!zakoon) {
	              		gameState[37] = 0;
	            	}
	  	}

      }
      if (gameState[GS_COLLISION_STATUS] !=2) {
	      int yms=0;
        // At flag 0 the player falls 16 per tick; flags 1–4 and 10 or above give no vertical step.
        if (gameState[GS_ANIM_FLAG] > 0){
          if (gameState[GS_ANIM_FLAG] >= 5&& gameState[GS_ANIM_FLAG] <10) {
        if (objects[0][2] + 32< 320) {
          // Flag 5 lifts the player 12 and moves 36 sideways per tick in the gameState[22]
          // direction. When clamped at 0 or 208 it flips that direction and moves to flag 6;
          // otherwise it repeats.
          if (gameState[GS_ANIM_FLAG] == 5) {
            yms=-12;

	        int speedMDerive = 0;
            if (gameState[22] == 0) {
              objects[0][1] -= (32+4);

              if (objects[0][1] < 0) {

            objects[0][1] = 0;

                speedMDerive= 1;
              }
            } else {
              objects[0][1] += (32+4);
              if (objects[0][1] + 32>= 240) {

                objects[0][1] = 240 - 32;

                speedMDerive = 1;
              }
            }
            if(speedMDerive!=0){
              if (++gameState[22] > 1) {
                gameState[22] = 0;
              }
             gameState[GS_ANIM_FLAG] = 6;

            }
          }else{
            if (gameState[GS_ANIM_FLAG] == 6) {
            	// Flag 6 takes its vertical step from animFrames[0] and moves 12 sideways each
            	// tick.
            	yms = animFrames[0][objects[0][4]];

            	if(objects[0][4] != animFrames[0].length-1){
                	objects[0][4] ++;

              	}

                 if (gameState[22] == 0) {
              		objects[0][1] -= 12;
	            } else {
	              objects[0][1] += 12;
	            }
            }
	      }

        // A position outside 4 to 159 sets gameState[4] to 2.
        if (objects[0][2] < 4 || objects[0][2] +32 >= 192) {

          gameState[4] = 2;
        }
        } else {
          // Once y+32 reaches 320, flag 10 starts the count to phase 5.
          gameState[GS_ANIM_FLAG] = 10;

        }

      	}
      }else{
      yms=16;
      }

	          objects[0][2]+=yms;

	          int  collisionDetected = 0;
	          if(yms>0){
		           // Stage 15 with x below 0 forces the airborne status.
		           if ((gameState[17] == 15) && (objects[0][1] < 0)) {
		              gameState[GS_COLLISION_STATUS] = 1;
		            }

		            int widthMod;
		            if ((gameState[17] == 18) && (objects[0][1] < 0)) {
		            	widthMod=6;
		            }else{
		            	widthMod=8;
		            }

		            // The hit width narrows from 8 to 6 on stage 18 when x is below 0.
		            collisionDetected = countHits(0,objects[0][1], objects[0][2],
		            widthMod ,0,yms,4);
	      		}

	          if (collisionDetected != 0) {
	          	if (gameState[GS_ANIM_FLAG] == 0) {
	            		// 落地时对齐到 8 像素格
	            		objects[0][2] = (short) (((((objects[0][2] + 32 - (8 * (collisionDetected - 1)))) / 8) << 3) - 32);

		            gameState[GS_COLLISION_STATUS] = 0;

	            }
	          } else {
	            // No hit, or no downward step, leaves the player airborne.
	            gameState[GS_COLLISION_STATUS] = 1;
	          }
     }

      if (gameState[GS_ANIM_FLAG] > 0) {
        if (gameState[GS_ANIM_FLAG] == 1) {
       		exitRequested = true;
        }
        if (gameState[GS_ANIM_FLAG] < 10) {

          // Flags 1–4 count up. Reaching 5 (four calls from 1) sends key 5 and sets the player
          // frame to 4. Flags 5–9 are advanced only by the movement code.
          if (gameState[GS_ANIM_FLAG] <5 && ++gameState[GS_ANIM_FLAG] == 5){
            sendKey(5, 1);
            cellTable[0][1] = 4;
            return;
          }
         return;

        }
          // From 10 it takes ten calls to reach 20, which zeroes flagBits, enters phase 5 and
          // updates the top score.
          if (++gameState[GS_ANIM_FLAG] >= 20) {

	        	flagBits[0] =0L;

                gameState[GS_GAME_PHASE] = 5;
                gameState[15] = 0;
              	if ((gameState[14] == 1) && (counters[CN_SCORE] > counters[CN_SCORE_TOP])) {
	              counters[CN_SCORE_TOP] = counters[CN_SCORE];
	              GameCanvas.setInt(1,5+charOffset ,  counters[14]);
	              counters[16] = 0;
	              gameState[43] = 1;
	              if ((counters[CN_SCORE_TOP] > counters[20])) {
	                counters[20] = counters[CN_SCORE_TOP];
	                counters[19] = 0;
	                gameState[43] = 2;
	                return;
	              }
	              return;
	            }
            }

        return;
      } else if ((gameState[GS_CLEAR_PHASE] > 0) && gameState[GS_CLEAR_PHASE] < 5 && ++gameState[GS_CLEAR_PHASE] == 5) {

          // Mode 0 advances the stage on a clear except during the gameState[44] round.
          if ((gameState[14] == 0) && (gameState[44] == 0)) {
            gameState[17]++;
          }

          if (gameState[14] == 0) {
            // The best stage below 40 is kept in gameState[18], which phase 6 stores.
            if (gameState[17] < 40 && gameState[17] > gameState[18]) {
              gameState[18] = gameState[17];
           }
          } else if ((gameState[17] < 99) && (counters[CN_SCORE] > counters[CN_SCORE_TOP])) {
       		counters[CN_SCORE_TOP] = counters[CN_SCORE];

        	GameCanvas.setInt(1,5+charOffset ,  counters[14]);

	          counters[16] = 0;
	          gameState[43] = 1;
	          if ((counters[CN_SCORE_TOP] > counters[20])) {
	            counters[20] = counters[CN_SCORE_TOP];
	            counters[19] = 0;
	            gameState[43] = 2;
	          }
          }

          // The stage clear restarts phase 6 from tick 0 and sends key 4.
          gameState[GS_GAME_PHASE] = 6;
          gameState[15] = 0;

          sendKey(4, 1);

          if ((gameState[14] == 1) && (gameState[44] == 0) && (gameState[17] < 99)) {
            setPendingMove((byte) -1, (byte) -1);
          }

        return;
      }
    }
	} catch (Exception e) {

	    	}
  }
}
