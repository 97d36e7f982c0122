/*
 * Models a three-car train on a tile board, one object per car, with the head car driving the
 * other two through shared head, middleCar and rearCar links. createTrains builds each train from
 * packed level bytes, lays the cars out with step and updateFacing, and inserts the head into the
 * draw list. Each frame, onAttach on the head calls board.moveTrain, copies the head's flags to
 * all cars, picks each car's sprite frame in refresh and checks for a platform under the train.
 * When it stops at one, stopAtPlatform unloads matching cargo and loads the empty cars. draw
 * paints each car's cargo colour, plus a blinking direction arrow for a highlighted, stopped
 * train.
 */
package unnamed;

public final class Switch extends Tile {
   /**
    * While true, onAttach keeps moving the train, and the board picks each car's shown facing;
    * platform stops and retire clear it.
    */
   public boolean active;
   public boolean forward;
   public boolean hidden;
   public boolean first;
   public LevelBoard board;
   public LevelView view;
   /**
    * Direction in eighths, 0 to 7; adding 4 modulo 8 gives the opposite direction, as rotate and
    * refresh do.
    */
   public int facing;
   /**
    * Turn that refresh subtracts from the frame direction while progress is under LevelBoard.HALF,
    * then clears.
    */
   public int pendingTurn;
   public int anchorX2;
   public int anchorY2;
   public int col;
   public int row;
   /**
    * Position within the current tile; the LevelBoard.TILE bit marks a value that has run past the
    * tile and must be wrapped.
    */
   public int progress;
   /**
    * Cargo colour index, 0 to 6 when loaded, as the counts array in stopAtPlatform needs.
    */
   public int cargo;
   /**
    * Junction path set by setPath; onAttach clears it when the train reaches a new platform.
    */
   public Train junction;
   public int entryFacing;
   public int midFacing;
   public int exitFacing;
   public TreeNode platform;
   /**
    * All three cars hold the same three links, so any car can reach the whole train.
    */
   public Switch head;
   public Switch middleCar;
   public Switch rearCar;
   public FixedSprite arrow;

   /**
    * A new car starts stopped, facing forward and with first set, so its first update does not
    * call moveTrain.
    */
   public Switch(LevelBoard board, int type, int variant) {
      this.board = board;
      this.view = board.scene;
      this.kind = 2;
      this.variant = variant;
      this.type = type;
      // A cargo colour below 0 means the car carries nothing.
      this.cargo = -1;
      this.pendingTurn = 0;
      this.highlighted = false;
      this.forward = true;
      this.active = false;
      this.first = true;
      this.arrow = null;
      this.head = null;
      this.middleCar = null;
      this.rearCar = null;
      this.junction = null;
      this.platform = null;
   }

   public final void onAttach(DrawNode[] elements, int ignored1, int ignored2, int elapsed) {
      int steps = 1;
      boolean blocked = false;
      if(this.board.scene.bonusActive) {
         steps = 2;
      }

      // long frames are split into several sub-steps, at most eight
      if(elapsed > 40 && (steps *= elapsed / 30) > 8) {
         // For example, elapsed 100 with the bonus on gives 2 * 3 = 6 sub-steps; elapsed 300 gives
         // 10, which is capped here.
         steps = 8;
      }

      for(int step = 0; step < steps && !blocked; ++step) {
         // The timer grows once per frame, not once per sub-step, so the arrow blink in draw
         // follows frame time.
         if(step == 0) {
            this.timer += elapsed;
         }

         if(!this.first) {
            // A false result from moveTrain ends the loop after this sub-step.
            blocked = !this.board.moveTrain(this);
         }

         // The head's flags are the train's state; copying them keeps every car's frame choice and
         // platform test in step with the head.
         this.head.active = this.active;
         this.middleCar.active = this.active;
         this.rearCar.active = this.active;
         this.head.forward = this.forward;
         this.middleCar.forward = this.forward;
         this.rearCar.forward = this.forward;
         // Facings are only recomputed while moving, so a stopped train keeps the facings it had.
         if(this.active) {
            this.head.facing = this.board.shownFacing(this.head.facing, this.head.col, this.head.row, this.head);
            this.middleCar.facing = this.board.shownFacing(this.middleCar.facing, this.middleCar.col, this.middleCar.row, this.middleCar);
            this.rearCar.facing = this.board.shownFacing(this.rearCar.facing, this.rearCar.col, this.rearCar.row, this.rearCar);
         }

         if(!blocked) {
            // Cars are attached only on the last sub-step, or on the one that blocks and ends the
            // loop, so each is attached once per frame.
            this.head.refresh(elements, step == steps - 1);
            this.middleCar.refresh(elements, step == steps - 1);
            this.rearCar.refresh(elements, step == steps - 1);
         } else {
            // A blocked train is drawn in place without refresh, so its frames and pixel positions
            // stay as they were.
            DrawNode.insert(elements, this.head, 1);
            DrawNode.insert(elements, this.middleCar, 1);
            DrawNode.insert(elements, this.rearCar, 1);
         }

         if(this.active) {
            // Diagonal facings (odd values) never find a platform; facings 0 and 6 test the middle
            // car's tile, and 2 and 4 test the rear car going forward or the head going backward.
            TreeNode platform;
            if((this.facing & 1) != 0) {
               platform = null;
            } else if(this.facing != 2 && this.facing != 4) {
               platform = this.board.findPlatformAt(this.middleCar.col, this.middleCar.row);
            } else if(this.forward) {
               platform = this.board.findPlatformAt(this.rearCar.col, this.rearCar.row);
            } else {
               platform = this.board.findPlatformAt(this.head.col, this.head.row);
            }

            if(platform != null) {
               // Only a platform other than the one the train already holds triggers a stop, and
               // only an open one.
               if(this.active && platform != this.platform) {
                  if(!platform.closed) {
                     this.stopAtPlatform(platform);
                  }

                  this.junction = null;
               }
            } else if(this.platform != null && this.board.findPlatformAt(this.rearCar.col, this.rearCar.row) != this.platform && this.board.findPlatformAt(this.middleCar.col, this.middleCar.row) != this.platform && this.board.findPlatformAt(this.col, this.row) != this.platform) {
               // the train has fully left its platform
               this.head.platform = null;
               this.middleCar.platform = null;
               this.rearCar.platform = null;
            }
         }

         // On the first update the train starts moving unless it was placed at a platform.
         if(!blocked && this.first && this.head.platform == null) {
            this.active = true;
         }

         // stopAtPlatform may have cleared active on this car, so the other cars are synced again.
         this.rearCar.active = this.active;
         this.middleCar.active = this.active;
         this.rearCar.forward = this.forward;
         this.middleCar.forward = this.forward;
         this.first = false;
      }

   }

   private void refresh(DrawNode[] elements, boolean attach) {
      // Frame templates form a list in sprites[2]; the first three nodes are the front, middle and
      // rear frames for direction 0.
      Switch frontFrame = (Switch)this.view.sprites[2];
      Switch middleFrame = (Switch)frontFrame.next;
      Switch rearFrame = (Switch)frontFrame.next.next;
      // A car running backward shows the opposite frame: facing 1 reversed gives (1 + 4) % 8 = 5.
      int turns = this.forward?this.facing:(this.facing + 4) % 8;
      if(this.active || this.first) {
         if(this.pendingTurn != 0) {
            if(this.progress < LevelBoard.HALF) {
               // For example, turns 1 with pendingTurn 2 gives -1, which the wrap below turns into
               // 7.
               turns -= this.pendingTurn;
            }

            if(turns < 0) {
               turns += 8;
            } else if(turns > 7) {
               turns -= 8;
            }

            this.pendingTurn = 0;
         }

         // every direction holds three consecutive frames, one per car
         for(int i = 0; i < turns; ++i) {
            // Each pass moves every pointer three nodes on, to the same car's frame for the next
            // direction.
            DrawNode frontStep = frontFrame.next;
            DrawNode middleStep = middleFrame.next;
            DrawNode rearStep = rearFrame.next;
            frontStep = frontStep.next;
            middleStep = middleStep.next;
            rearStep = rearStep.next;
            frontFrame = (Switch)frontStep.next;
            middleFrame = (Switch)middleStep.next;
            rearFrame = (Switch)rearStep.next;
         }

         if(this == this.head) {
            this.setFrame(frontFrame.sprite, false, frontFrame.offsetX, frontFrame.offsetY, frontFrame.clipWidth, frontFrame.clipHeight, frontFrame.anchorX, frontFrame.anchorY);
         } else if(this != this.rearCar) {
            this.setFrame(middleFrame.sprite, false, middleFrame.offsetX, middleFrame.offsetY, middleFrame.clipWidth, middleFrame.clipHeight, middleFrame.anchorX, middleFrame.anchorY);
         } else {
            this.setFrame(rearFrame.sprite, false, rearFrame.offsetX, rearFrame.offsetY, rearFrame.clipWidth, rearFrame.clipHeight, rearFrame.anchorX, rearFrame.anchorY);
         }

         // The pixel position comes from the tile anchor set by step or moveTrain, so it tracks
         // the board after each move.
         Point position = new Point(this.x, this.y);
         this.board.tileToPixel(this.anchorX2, this.anchorY2, position);
         this.x = position.x;
         this.y = position.y;
      }

      LevelBoard.computeLayerOrder(this);
      if(attach) {
         // attach is true only on the last sub-step, which keeps the car from being inserted more
         // than once per frame.
         DrawNode.insert(elements, this, 1);
      }

      Pulse marker;
      // Any marker on the car's tile is collected; a type 9 marker also loads its variant as cargo
      // into all three cars.
      if((marker = this.board.findMarkerAt(this.col, this.row)) != null) {
         if(marker.type == 9) {
            this.head.cargo = marker.variant;
            this.middleCar.cargo = marker.variant;
            this.rearCar.cargo = marker.variant;
         }

         this.board.scene.collectTile(marker);
      }

   }

   public final void draw(DrawContext context) {
      boolean visible = this.highlighted;
      int color = ColorBlock.colorFor(this.cargo);
      // A reversed train's arrow follows the rear car's facing turned round, so it points the way
      // the train will travel.
      int headFacing = this.head == null?0:(this.forward?this.head.facing:(this.rearCar.facing + 4) % 8);
      int markerX = this.x;
      int markerY = this.y;
      if(visible) {
         int markerFacing = headFacing;
         // blinking direction arrow while the train is stopped
         if((this.timer & 256) != 0 && !this.active) {
            // When the layout mode is non-zero, a reversed train gets its arrow at the rear car,
            // pointing backwards.
            if(SubwayScramble.gameData.layoutMode != 0 && !this.forward) {
               markerFacing = (headFacing + 4) % 8;
               markerX = this.rearCar.x;
               markerY = this.rearCar.y;
            }

            // The arrow sprites are a list in sprites[16]; the one with type 2 + direction is
            // used, so direction 3 needs type 5.
            DrawNode candidate = this.board.scene.sprites[16];
            while(true) {
               this.arrow = (FixedSprite)candidate;
               if(this.arrow.type == 2 + markerFacing) {
                  break;
               }

               candidate = this.arrow.next;
            }

            // The arrow sits 16 pixels across and 8 pixels up or down from the car, on the side
            // the direction points to.
            switch(markerFacing) {
            case 0:
               this.arrow.x = markerX + 16;
               this.arrow.y = markerY - 8;
               break;
            case 1:
               this.arrow.x = markerX + 16;
               this.arrow.y = markerY;
               break;
            case 2:
               this.arrow.x = markerX + 16;
               this.arrow.y = markerY + 8;
               break;
            case 3:
               this.arrow.x = markerX;
               this.arrow.y = markerY + 8;
               break;
            case 4:
               this.arrow.x = markerX - 16;
               this.arrow.y = markerY + 8;
               break;
            case 5:
               this.arrow.x = markerX - 16;
               this.arrow.y = markerY;
               break;
            case 6:
               this.arrow.x = markerX - 16;
               this.arrow.y = markerY - 8;
               break;
            case 7:
               this.arrow.x = markerX;
               this.arrow.y = markerY - 8;
            default:
               break;
            }

            this.arrow.anchorX = this.anchorX;
            this.arrow.anchorY = this.anchorY;
            this.arrow.draw(context);
            // The board records the selected car's top-left pixel, the position less the anchor.
            this.board.selectedX = this.x - this.anchorX;
            this.board.selectedY = this.y - this.anchorY;
         }
      }

      context.graphics.setClip(context.clipX, context.clipY, context.clipWidth, context.clipHeight);
      context.graphics.setColor(color);
      // Car index: 0 for the head, 1 for the middle car, 2 for the rear car.
      int car = this == this.head?0:(this == this.rearCar?2:1);
      int direction = this.forward?this.facing:(this.facing + 4) % 8;
      // two colour rectangles per car, direction and level
      int base = ((this.board.city * 8 + direction) * 3 + car) * 2 * 4;

      for(int i = 0; i < 2; ++i) {
         // A rectangle with zero width is skipped.
         if(this.board.cargoRects[base + i * 4 + 2] != 0) {
            context.graphics.fillRect(this.x + context.offsetX - this.anchorX + this.board.cargoRects[base + i * 4], this.y + context.offsetY - this.anchorY + this.board.cargoRects[base + i * 4 + 1], this.board.cargoRects[base + i * 4 + 2], this.board.cargoRects[base + i * 4 + 3]);
         }
      }

      // The car sprite is drawn last, over the cargo rectangles.
      super.draw(context);
   }

   /**
    * Reads count records of four bytes each, starting at offset, and builds one three-car train
    * per record.
    */
   public static void createTrains(DrawNode[] elements, Switch template, int count, byte[] data, int offset) {
      for(int i = 0; i < count; ++i) {
         LevelBoard board = template.board;
         Switch[] chain = new Switch[1];
         byte facing;
         // Byte 3 is a facing code: 1, 2 and 3 map to facings 4, 6 and 2, and any other value is
         // used as the facing as it stands.
         switch(facing = data[offset + i * 4 + 3]) {
         case 1:
            facing = 4;
            break;
         case 2:
            facing = 6;
            break;
         case 3:
            facing = 2;
         }

         Switch car = new Switch(board, 0, 0);
         chain[0] = car;
         chain[0].head = chain[0];
         // Tile column is the high nibble of byte 1 joined to byte 2 shifted left by 4; the row is
         // the low nibble of byte 1 above byte 0. Bytes 0x34, 0x5A, 0x02 give column 5 | 32 = 37
         // and row 0xA34 = 2612.
         chain[0].col = (data[offset + i * 4 + 1] & 240) >> 4 | data[offset + i * 4 + 2] << 4;
         chain[0].row = (data[offset + i * 4 + 1] & 15) << 8 | data[offset + i * 4 + 0] & 255;
         chain[0].progress = 131072;
         // If the start progress has the TILE bit set, it keeps only its low 19 bits and the head
         // moves back one tile against its facing.
         if((chain[0].progress & LevelBoard.TILE) != 0) {
            chain[0].progress &= 524287;
            switch(facing) {
            case 0:
               chain[0].col--;
               break;
            case 2:
               chain[0].row++;
               break;
            case 4:
               chain[0].col++;
               break;
            case 6:
               chain[0].row--;
            }
         }

         Point center = new Point(chain[0].anchorX2, chain[0].anchorY2);
         LevelBoard.tileCenter(chain[0].col, chain[0].row, center);
         chain[0].anchorX2 = center.x;
         chain[0].anchorY2 = center.y;
         chain[0].active = false;
         chain[0].forward = true;
         chain[0].facing = facing;
         car = new Switch(board, 0, 0);
         car.head = chain[0];
         car.middleCar = car;
         chain[0].middleCar = car;
         chain[0].middleCar.active = false;
         chain[0].middleCar.forward = true;
         chain[0].middleCar.facing = facing;
         // The one-element array is the list head onto which the middle and rear cars are linked
         // after the head; updateFacing, stopAtPlatform and cargoAt follow next from the head.
         DrawNode.insert(chain, chain[0].middleCar, 2);
         car = new Switch(board, 0, 0);
         car.head = chain[0];
         car.middleCar = chain[0].middleCar;
         car.rearCar = car;
         chain[0].rearCar = car;
         chain[0].middleCar.rearCar = car;
         chain[0].rearCar.active = false;
         chain[0].rearCar.forward = true;
         chain[0].rearCar.facing = facing;
         DrawNode.insert(chain, chain[0].rearCar, 2);
         // The middle and rear cars must be placed before updateFacing, which reads the car behind the head.
         chain[0].step();
         chain[0].updateFacing();
         chain[0].startForward();
         // Only the head goes into the draw list; onAttach on it handles the other cars.
         DrawNode.insert(elements, chain[0], 0);
      }

   }

   /**
    * Sets the train moving head-first, turning it round first if it is reversed; a moving train is
    * left as it is.
    */
   public final void startForward() {
      if(!this.active) {
         if(!this.forward) {
            this.rotate();
         }

         this.head.active = true;
         this.middleCar.active = true;
         this.rearCar.active = true;
         this.head.hidden = false;
      }

   }

   /**
    * Like startForward, but leaves the train moving rear-first.
    */
   public final void startReversed() {
      if(!this.active) {
         if(this.forward) {
            this.rotate();
         }

         this.head.active = true;
         this.middleCar.active = true;
         this.rearCar.active = true;
         this.head.hidden = false;
      }

   }

   /**
    * Turns every car by 180 degrees (facing + 4 mod 8) and swaps the entry and exit facings,
    * turning both round.
    */
   public final void rotate() {
      this.board.turnJunctionBack(this.head.col, this.head.row);
      this.board.turnJunctionBack(this.middleCar.col, this.middleCar.row);
      this.board.turnJunctionBack(this.rearCar.col, this.rearCar.row);
      // Progress is mirrored within the tile, so the distance already travelled becomes the
      // distance left.
      this.head.progress = LevelBoard.TILE - this.head.progress;
      if((this.head.progress & LevelBoard.TILE) != 0) {
         this.head.progress &= 524287;
      }

      this.head.facing = (this.head.facing + 4) % 8;
      this.middleCar.facing = (this.middleCar.facing + 4) % 8;
      this.rearCar.facing = (this.rearCar.facing + 4) % 8;
      if(this.head.junction != null) {
         int swapped = (this.head.exitFacing + 4) % 8;
         this.head.exitFacing = (this.head.entryFacing + 4) % 8;
         this.head.entryFacing = swapped;
      }

      if(this.middleCar.junction != null) {
         int swapped = (this.middleCar.exitFacing + 4) % 8;
         this.middleCar.exitFacing = (this.middleCar.entryFacing + 4) % 8;
         this.middleCar.entryFacing = swapped;
      }

      if(this.rearCar.junction != null) {
         int swapped = (this.rearCar.exitFacing + 4) % 8;
         this.rearCar.exitFacing = (this.rearCar.entryFacing + 4) % 8;
         this.rearCar.entryFacing = swapped;
      }

      this.head.forward = !this.head.forward;
      this.middleCar.forward = !this.middleCar.forward;
      this.rearCar.forward = !this.rearCar.forward;
   }

   /**
    * Does nothing unless the train is moving and at least halfway into the tile.
    */
   private void stopAtPlatform(TreeNode platform) {
      Switch car = this;
      // Cargo colours must be 0..6 to index these counts.
      int[] counts = new int[7];
      if(!this.active) {
         return;
      }

      if(this.progress < LevelBoard.HALF) {
         return;
      }

      this.active = false;
      this.head.platform = platform;
      this.middleCar.platform = platform;
      this.rearCar.platform = platform;

      for(int i = 0; i < 7; ++i) {
         counts[i] = 0;
      }

      // unload the cars whose cargo matches this platform
      while(car != null) {
         // Cars match by cargo colour against the platform's colour; counts are indexed by colour.
         if(car.cargo >= 0 && car.cargo == platform.color) {
            counts[car.cargo]++;
            car.cargo = -1;
         }

         car = (Switch)car.next;
      }

      // The result is applied once per cargo colour with the number of cars unloaded.
      for(int i = 0; i < 7; ++i) {
         if(counts[i] > 0) {
            this.board.scene.applyResult(platform, this, i, counts[i]);
         }
      }

      // Cars are numbered 1 to 3 along next from this car; depending on platform direction, head
      // facing and direction of travel, a car reads platform slot position or 4 - position.
      int position = 1;

      // load the empty cars from the platform
      for(car = this; car != null; ++position) {
         if(car.cargo < 0) {
            if(platform.direction == 0) {
               // With platform direction 0, facings 7, 0 and 1 read the slots reversed when
               // forward; other facings read them reversed when backward.
               if(this.head.facing != 7 && this.head.facing != 0 && this.head.facing != 1) {
                  if(!this.head.forward) {
                     car.cargo = LevelView.readResult(platform, 4 - position);
                  } else {
                     car.cargo = LevelView.readResult(platform, position);
                  }
               } else if(this.head.forward) {
                  car.cargo = LevelView.readResult(platform, 4 - position);
               } else if(!this.head.forward) {
                  car.cargo = LevelView.readResult(platform, position);
               } else {
                  car.cargo = LevelView.readResult(platform, position);
               }
            } else if(this.head.facing != 1 && this.head.facing != 2 && this.head.facing != 3) {
               if(this.head.forward) {
                  car.cargo = LevelView.readResult(platform, 4 - position);
               } else {
                  car.cargo = LevelView.readResult(platform, position);
               }
            } else if(!this.head.forward) {
               car.cargo = LevelView.readResult(platform, 4 - position);
            } else {
               car.cargo = LevelView.readResult(platform, position);
            }
         }

         car = (Switch)car.next;
      }

   }

   /**
    * Reverses the slot mapping of stopAtPlatform: it walks position - 1 cars in normal order, or 3
    * - position cars in reversed order, so slot 1 reversed is the rear car.
    */
   public final int cargoAt(TreeNode platform, int position) {
      Switch car = this;
      int i;
      if(platform.direction == 0) {
         if(this.facing != 7 && this.facing != 0 && this.facing != 1) {
            for(i = 1; i < position; ++i) {
               car = (Switch)car.next;
            }
         } else {
            for(i = 3; i > position; --i) {
               car = (Switch)car.next;
            }
         }
      } else if(this.head.facing != 1 && this.head.facing != 2 && this.head.facing != 3) {
         for(i = 3; i > position; --i) {
            car = (Switch)car.next;
         }
      } else {
         for(i = 1; i < position; ++i) {
            car = (Switch)car.next;
         }
      }

      return car.cargo;
   }

   /**
    * Reports the crash to the view, hides the head, frees the platform and stops all cars.
    */
   public final void retire() {
      this.view.onCrash(this);
      this.head.hidden = true;
      this.head.platform = null;
      this.middleCar.platform = null;
      this.rearCar.platform = null;
      this.deactivate();
   }

   public final void deactivate() {
      this.head.active = false;
      this.middleCar.active = false;
      this.rearCar.active = false;
   }

   private void updateFacing() {
      // Only a stopped head gets a new direction, found from where the car behind it lies relative
      // to it.
      if(!this.active && this == this.head) {
         int newFacing = 0;
         Switch nextCar;
         // derive the head's direction from the car behind it
         if((nextCar = (Switch)this.next).col > this.col) {
            // A car behind in a larger column gives 0 on the same row, 1 if its row is smaller, 7
            // otherwise.
            newFacing = nextCar.row == this.row?0:(nextCar.row < this.row?1:7);
         } else if(nextCar.col == this.col) {
            if(nextCar.row < this.row) {
               newFacing = 2;
            } else {
               // With the car behind in the same column and not in a smaller row, the head keeps
               // its facing if both agree, else it falls back to 0.
               if(nextCar.facing == this.facing) {
                  newFacing = this.facing;
               }

            }
         } else if(nextCar.row == this.row) {
            // Same row with the car behind in a smaller column gives 4, unless that car's progress
            // is lower and the train runs forward, which gives 0.
            newFacing = nextCar.progress < this.progress?(this.forward?0:4):4;
         } else {
            newFacing = nextCar.row < this.row?3:5;
         }

         this.facing = newFacing;
      }

      // The other cars take the head's facing before the board adjusts each car's facing for its
      // own tile.
      this.middleCar.facing = this.head.facing;
      this.rearCar.facing = this.head.facing;
      this.head.facing = this.board.resolveRotation(this.head.facing, this.head.col, this.head.row);
      this.middleCar.facing = this.board.resolveRotation(this.middleCar.facing, this.middleCar.col, this.middleCar.row);
      this.rearCar.facing = this.board.resolveRotation(this.rearCar.facing, this.rearCar.col, this.rearCar.row);
   }

   /**
    * rotate swaps entryFacing and exitFacing while a junction is set.
    */
   public final void setPath(Train junction, int entryFacing, int midFacing, int exitFacing) {
      this.junction = junction;
      this.entryFacing = entryFacing;
      this.midFacing = midFacing;
      this.exitFacing = exitFacing;
   }

   private void step() {
      // Places the middle and rear cars behind the head from the head's tile state; createTrains
      // calls it before updateFacing.
      this.middleCar.copyFrom(this.head);
      Point headPosition = new Point(this.head.x, this.head.y);
      this.board.tileToPixel(this.head.anchorX2, this.head.anchorY2, headPosition);
      this.head.x = headPosition.x;
      this.head.y = headPosition.y;
      LevelBoard.computeLayerOrder(this.head);

      // each following car trails its leader by a quarter tile
      for(int i = 0; i < 2; ++i) {
         Switch car;
         Switch leader;
         if(i == 0) {
            car = this.middleCar;
            leader = this.head;
         } else {
            car = this.rearCar;
            leader = this.middleCar;
         }

         car.copyFrom(leader);
         if(this.head.forward) {
            // Going forward the follower sits before its leader in progress, going backward after
            // it.
            car.progress -= LevelBoard.HALF;
         } else {
            car.progress += LevelBoard.HALF;
         }

         // A shift past the tile range is wrapped back by one TILE; the tile itself changes only
         // when the car faces the same way as the head.
         if((car.progress & LevelBoard.TILE) != 0) {
            if(this.head.forward) {
               car.progress += LevelBoard.TILE;
            } else {
               car.progress -= LevelBoard.TILE;
            }

            if(car.facing == this.head.facing) {
               switch(car.facing) {
               case 0:
                  if(this.head.forward) {
                     car.col++;
                  } else {
                     car.col--;
                  }
                  break;
               case 1:
                  if(this.head.forward) {
                     car.col++;
                     car.row--;
                  } else {
                     car.col--;
                     car.row++;
                  }
                  break;
               case 2:
                  if(this.head.forward) {
                     car.row--;
                  } else {
                     car.row++;
                  }
                  break;
               case 3:
                  if(this.head.forward) {
                     car.col--;
                     car.row--;
                  } else {
                     car.col++;
                     car.row++;
                  }
                  break;
               case 4:
                  if(this.head.forward) {
                     car.col--;
                  } else {
                     car.col++;
                  }
                  break;
               case 5:
                  if(this.head.forward) {
                     car.col--;
                     car.row++;
                  } else {
                     car.col++;
                     car.row--;
                  }
                  break;
               case 6:
                  if(this.head.forward) {
                     car.row++;
                  } else {
                     car.row--;
                  }
                  break;
               case 7:
                  if(this.head.forward) {
                     car.col++;
                     car.row++;
                  } else {
                     car.col--;
                     car.row--;
                  }
               }
            }
         }

         // The tile anchor is rebuilt from the new tile and converted to pixels, as refresh does
         // each frame.
         Point center = new Point(car.anchorX2, car.anchorY2);
         LevelBoard.tileCenter(car.col, car.row, center);
         car.anchorX2 = center.x;
         car.anchorY2 = center.y;
         Point carPosition = new Point(car.x, car.x);
         this.board.tileToPixel(car.anchorX2, car.anchorY2, carPosition);
         car.x = carPosition.x;
         car.y = carPosition.y;
         LevelBoard.computeLayerOrder(car);
      }

   }

   /**
    * Copies movement and platform state only; cargo, links, junction and pixel position are kept.
    */
   public final void copyFrom(Switch source) {
      this.active = source.active;
      this.forward = source.forward;
      this.hidden = source.hidden;
      this.facing = source.facing;
      this.anchorX2 = source.anchorX2;
      this.anchorY2 = source.anchorY2;
      this.col = source.col;
      this.row = source.row;
      this.progress = source.progress;
      this.platform = source.platform;
   }
}
