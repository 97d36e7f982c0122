package unnamed;

public final class Switch extends Tile {
   public boolean active;
   public boolean forward;
   public boolean hidden;
   public boolean first;
   public LevelBoard board;
   public LevelView track;
   public int facing;
   public int pendingTurn;
   public int anchorX2;
   public int anchorY2;
   public int col;
   public int row;
   public int progress;
   public int slot;
   public Train decoration;
   public int decorFacingAlt;
   public int decorLength;
   public int decorFacing;
   public TreeNode group;
   public Switch head;
   public Switch bodyLeft;
   public Switch bodyRight;
   public FixedSprite drawable;

   public Switch(LevelBoard board, int type, int variant) {
      this.board = board;
      this.track = board.scene;
      this.kind = 2;
      this.variant = variant;
      this.type = type;
      // A slot below 0 means the car carries nothing.
      this.slot = -1;
      this.pendingTurn = 0;
      this.highlighted = false;
      this.forward = true;
      this.active = false;
      this.first = true;
      this.drawable = null;
      this.head = null;
      this.bodyLeft = null;
      this.bodyRight = null;
      this.decoration = null;
      this.group = null;
   }

   public final void onAttach(DrawNode[] elements, int ignored1, int ignored2, int elapsed) {
      int steps = 1;
      boolean blocked = false;
      if(this.board.scene.bonusActive) {
         steps = 2;
      }

      // long frames are split into several sub-steps, at most eight
      if(elapsed > 40 && (steps *= elapsed / 30) > 8) {
         steps = 8;
      }

      for(int step = 0; step < steps && !blocked; ++step) {
         if(step == 0) {
            // Elapsed time is counted once per frame, not once per sub-step.
            this.timer += elapsed;
         }

         // The first call skips the move so the train is shown where it was placed.
         if(!this.first) {
            blocked = !this.board.moveTrain(this);
         }

         this.head.active = this.active;
         this.bodyLeft.active = this.active;
         this.bodyRight.active = this.active;
         this.head.forward = this.forward;
         this.bodyLeft.forward = this.forward;
         this.bodyRight.forward = this.forward;
         if(this.active) {
            this.head.facing = this.board.getMoveCost(this.head.facing, this.head.col, this.head.row, this.head);
            this.bodyLeft.facing = this.board.getMoveCost(this.bodyLeft.facing, this.bodyLeft.col, this.bodyLeft.row, this.bodyLeft);
            this.bodyRight.facing = this.board.getMoveCost(this.bodyRight.facing, this.bodyRight.col, this.bodyRight.row, this.bodyRight);
         }

         if(!blocked) {
            // Cars are attached only on the last sub-step, or on the one that blocks and ends the
            // loop, so each is attached once per frame.
            this.head.refresh(elements, step == steps - 1);
            this.bodyLeft.refresh(elements, step == steps - 1);
            this.bodyRight.refresh(elements, step == steps - 1);
         } else {
            DrawNode.insert(elements, this.head, 1);
            DrawNode.insert(elements, this.bodyLeft, 1);
            DrawNode.insert(elements, this.bodyRight, 1);
         }

         if(this.active) {
            TreeNode platform;
            // Diagonal facings never see a platform; facings 2 and 4 check the leading end, the
            // others the middle car.
            if((this.facing & 1) != 0) {
               platform = null;
            } else if(this.facing != 2 && this.facing != 4) {
               platform = this.board.findPlatformAt(this.bodyLeft.col, this.bodyLeft.row);
            } else if(this.forward) {
               platform = this.board.findPlatformAt(this.bodyRight.col, this.bodyRight.row);
            } else {
               platform = this.board.findPlatformAt(this.head.col, this.head.row);
            }

            if(platform != null) {
               if(this.active && platform != this.group) {
                  if(!platform.mirrored) {
                     this.claimSlots(platform);
                  }

                  this.decoration = null;
               }
            } else if(this.group != null && this.board.findPlatformAt(this.bodyRight.col, this.bodyRight.row) != this.group && this.board.findPlatformAt(this.bodyLeft.col, this.bodyLeft.row) != this.group && this.board.findPlatformAt(this.col, this.row) != this.group) {
               // the train has fully left its platform
               this.head.group = null;
               this.bodyLeft.group = null;
               this.bodyRight.group = null;
            }
         }

         // A new train starts moving after its first unblocked step, unless it was placed on a
         // platform.
         if(!blocked && this.first && this.head.group == null) {
            this.active = true;
         }

         // claimSlots may have cleared active on this car, so the body cars are synced again.
         this.bodyRight.active = this.active;
         this.bodyLeft.active = this.active;
         this.bodyRight.forward = this.forward;
         this.bodyLeft.forward = this.forward;
         this.first = false;
      }

   }

   private void refresh(DrawNode[] elements, boolean attach) {
      Switch frontFrame = (Switch)this.track.sprites[2];
      Switch middleFrame = (Switch)frontFrame.next;
      Switch rearFrame = (Switch)frontFrame.next.next;
      // A reversed train shows the frames of the opposite direction.
      int turns = this.forward?this.facing:(this.facing + 4) % 8;
      if(this.active || this.first) {
         if(this.pendingTurn != 0) {
            // The pending turn is applied only in the first half of the tile (progress below
            // 262144) and is cleared either way.
            if(this.progress < LevelBoard.HALF) {
               turns -= this.pendingTurn;
            }

            // This wrap keeps the frame index in 0..7 only while the pending turn is between -8
            // and 8.
            if(turns < 0) {
               turns += 8;
            } else if(turns > 7) {
               turns -= 8;
            }

            this.pendingTurn = 0;
         }

         // every direction holds three consecutive frames, one per car
         for(int i = 0; i < turns; ++i) {
            // Advances each of the three frame pointers by one whole direction (three frames).
            // Example: facing 2 moves each pointer six frames along.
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
         } else if(this != this.bodyRight) {
            this.setFrame(middleFrame.sprite, false, middleFrame.offsetX, middleFrame.offsetY, middleFrame.clipWidth, middleFrame.clipHeight, middleFrame.anchorX, middleFrame.anchorY);
         } else {
            this.setFrame(rearFrame.sprite, false, rearFrame.offsetX, rearFrame.offsetY, rearFrame.clipWidth, rearFrame.clipHeight, rearFrame.anchorX, rearFrame.anchorY);
         }

         Point position = new Point(this.x, this.y);
         this.board.tileToPixel(this.anchorX2, this.anchorY2, position);
         this.x = position.x;
         this.y = position.y;
      }

      LevelBoard.computeLayerOrder(this);
      if(attach) {
         DrawNode.insert(elements, this, 1);
      }

      Pulse marker;
      if((marker = this.board.findMarkerAt(this.col, this.row)) != null) {
         if(marker.type == 9) {
            this.head.slot = marker.variant;
            this.bodyLeft.slot = marker.variant;
            this.bodyRight.slot = marker.variant;
         }

         this.board.scene.collectTile(marker);
      }

   }

   public final void draw(DrawContext context) {
      boolean visible = this.highlighted;
      int color = ColorBlock.colorFor(this.slot);
      int headFacing = this.head == null?0:(this.forward?this.head.facing:(this.bodyRight.facing + 4) % 8);
      int markerX = this.x;
      int markerY = this.y;
      if(visible) {
         int markerFacing = headFacing;
         // blinking direction arrow while the train is stopped
         if((this.timer & 256) != 0 && !this.active) {
            // With the rear indicator option, a reversed train shows the arrow at its rear car,
            // pointing the other way.
            if(SubwayScramble.gameData.layoutMode != 0 && !this.forward) {
               markerFacing = (headFacing + 4) % 8;
               markerX = this.bodyRight.x;
               markerY = this.bodyRight.y;
            }

            DrawNode candidate = this.board.scene.sprites[16];
            // The chain at sprites[16] must hold a sprite of type 2 + facing for every facing
            // 0..7; this search has no end check.
            while(true) {
               this.drawable = (FixedSprite)candidate;
               if(this.drawable.type == 2 + markerFacing) {
                  break;
               }

               candidate = this.drawable.next;
            }

            switch(markerFacing) {
            case 0:
               // The arrow sits 16 pixels across and 8 up or down from the car, matching its
               // facing.
               this.drawable.x = markerX + 16;
               this.drawable.y = markerY - 8;
               break;
            case 1:
               this.drawable.x = markerX + 16;
               this.drawable.y = markerY;
               break;
            case 2:
               this.drawable.x = markerX + 16;
               this.drawable.y = markerY + 8;
               break;
            case 3:
               this.drawable.x = markerX;
               this.drawable.y = markerY + 8;
               break;
            case 4:
               this.drawable.x = markerX - 16;
               this.drawable.y = markerY + 8;
               break;
            case 5:
               this.drawable.x = markerX - 16;
               this.drawable.y = markerY;
               break;
            case 6:
               this.drawable.x = markerX - 16;
               this.drawable.y = markerY - 8;
               break;
            case 7:
               this.drawable.x = markerX;
               this.drawable.y = markerY - 8;
            default:
               break;
            }

            this.drawable.anchorX = this.anchorX;
            this.drawable.anchorY = this.anchorY;
            this.drawable.draw(context);
            // Stores the top-left corner of this car's sprite.
            this.board.foundX = this.x - this.anchorX;
            this.board.foundY = this.y - this.anchorY;
         }
      }

      // The clip is reset to the context bounds before the colour rectangles are filled.
      context.graphics.setClip(context.clipX, context.clipY, context.clipWidth, context.clipHeight);
      context.graphics.setColor(color);
      int car = this == this.head?0:(this == this.bodyRight?2:1);
      int direction = this.forward?this.facing:(this.facing + 4) % 8;
      // two colour rectangles per car, direction and level
      int base = ((this.board.seed * 8 + direction) * 3 + car) * 2 * 4;

      for(int i = 0; i < 2; ++i) {
         // A zero width marks an unused rectangle.
         if(this.board.scratchBytes[base + i * 4 + 2] != 0) {
            context.graphics.fillRect(this.x + context.offsetX - this.anchorX + this.board.scratchBytes[base + i * 4], this.y + context.offsetY - this.anchorY + this.board.scratchBytes[base + i * 4 + 1], this.board.scratchBytes[base + i * 4 + 2], this.board.scratchBytes[base + i * 4 + 3]);
         }
      }

      super.draw(context);
   }

   public static void createPieces(DrawNode[] elements, Switch template, int count, byte[] data, int offset) {
      for(int i = 0; i < count; ++i) {
         LevelBoard board = template.board;
         Switch[] chain = new Switch[1];
         byte facing;
         // Four bytes per train: row low bits, a byte split between row high bits (low nibble) and
         // column low bits (high nibble), column high bits, then a facing code. Codes 1, 2 and 3
         // become facings 4, 6 and 2; 0 and other values are kept as they are.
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
         // Example: bytes 5, 0x32, 1 give column 3 | 16 = 19 and row 2 << 8 | 5 = 517.
         chain[0].col = (data[offset + i * 4 + 1] & 240) >> 4 | data[offset + i * 4 + 2] << 4;
         chain[0].row = (data[offset + i * 4 + 1] & 15) << 8 | data[offset + i * 4 + 0] & 255;
         // Cars start a quarter of the way into their tile (131072 of 524288).
         chain[0].progress = 131072;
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
         car.bodyLeft = car;
         chain[0].bodyLeft = car;
         chain[0].bodyLeft.active = false;
         chain[0].bodyLeft.forward = true;
         chain[0].bodyLeft.facing = facing;
         DrawNode.insert(chain, chain[0].bodyLeft, 2);
         car = new Switch(board, 0, 0);
         car.head = chain[0];
         car.bodyLeft = chain[0].bodyLeft;
         car.bodyRight = car;
         chain[0].bodyRight = car;
         chain[0].bodyLeft.bodyRight = car;
         chain[0].bodyRight.active = false;
         chain[0].bodyRight.forward = true;
         chain[0].bodyRight.facing = facing;
         DrawNode.insert(chain, chain[0].bodyRight, 2);
         // Body cars must be placed before updateFacing, which reads the car behind the head.
         chain[0].step();
         chain[0].updateFacing();
         // The train is built inactive and forward, so this only switches all three cars to
         // active.
         chain[0].freeze();
         DrawNode.insert(elements, chain[0], 0);
      }

   }

   /**
    * Puts a stopped train into forward orientation and starts it; an active train is left as it
    * is.
    */
   public final void freeze() {
      if(!this.active) {
         if(!this.forward) {
            this.rotate();
         }

         this.head.active = true;
         this.bodyLeft.active = true;
         this.bodyRight.active = true;
         this.head.hidden = false;
      }

   }

   /**
    * Puts a stopped train into reversed orientation and starts it; an active train is left as it
    * is.
    */
   public final void thaw() {
      if(!this.active) {
         if(this.forward) {
            this.rotate();
         }

         this.head.active = true;
         this.bodyLeft.active = true;
         this.bodyRight.active = true;
         this.head.hidden = false;
      }

   }

   /**
    * Turns every car by 180 degrees (facing + 4 mod 8) and swaps the two decoration facings,
    * turning both round.
    */
   public final void rotate() {
      this.board.activateHandle(this.head.col, this.head.row);
      this.board.activateHandle(this.bodyLeft.col, this.bodyLeft.row);
      this.board.activateHandle(this.bodyRight.col, this.bodyRight.row);
      this.head.progress = LevelBoard.TILE - this.head.progress;
      if((this.head.progress & LevelBoard.TILE) != 0) {
         this.head.progress &= 524287;
      }

      this.head.facing = (this.head.facing + 4) % 8;
      this.bodyLeft.facing = (this.bodyLeft.facing + 4) % 8;
      this.bodyRight.facing = (this.bodyRight.facing + 4) % 8;
      if(this.head.decoration != null) {
         int swapped = (this.head.decorFacing + 4) % 8;
         this.head.decorFacing = (this.head.decorFacingAlt + 4) % 8;
         this.head.decorFacingAlt = swapped;
      }

      if(this.bodyLeft.decoration != null) {
         int swapped = (this.bodyLeft.decorFacing + 4) % 8;
         this.bodyLeft.decorFacing = (this.bodyLeft.decorFacingAlt + 4) % 8;
         this.bodyLeft.decorFacingAlt = swapped;
      }

      if(this.bodyRight.decoration != null) {
         int swapped = (this.bodyRight.decorFacing + 4) % 8;
         this.bodyRight.decorFacing = (this.bodyRight.decorFacingAlt + 4) % 8;
         this.bodyRight.decorFacingAlt = swapped;
      }

      this.head.forward = !this.head.forward;
      this.bodyLeft.forward = !this.bodyLeft.forward;
      this.bodyRight.forward = !this.bodyRight.forward;
   }

   /**
    * Runs only for a moving train past the middle of its tile (progress 262144 or more); it stops
    * the train at the platform.
    */
   private void claimSlots(TreeNode group) {
      Switch car = this;
      // Slot ids must be 0..6 to index these counts.
      int[] counts = new int[7];
      if(!this.active) {
         return;
      }

      if(this.progress < LevelBoard.HALF) {
         return;
      }

      this.active = false;
      this.head.group = group;
      this.bodyLeft.group = group;
      this.bodyRight.group = group;

      for(int i = 0; i < 7; ++i) {
         counts[i] = 0;
      }

      // unload the cars whose slot matches this platform
      while(car != null) {
         if(car.slot >= 0 && car.slot == group.lane) {
            counts[car.slot]++;
            car.slot = -1;
         }

         car = (Switch)car.next;
      }

      // The result is applied once per slot id with the number of cars unloaded.
      for(int i = 0; i < 7; ++i) {
         if(counts[i] > 0) {
            this.board.scene.applyResult(group, this, i, counts[i]);
         }
      }

      int position = 1;

      // load the empty cars from the platform
      for(car = this; car != null; ++position) {
         if(car.slot < 0) {
            if(group.direction == 0) {
               if(this.head.facing != 7 && this.head.facing != 0 && this.head.facing != 1) {
                  if(!this.head.forward) {
                     car.slot = LevelView.readResult(group, 4 - position);
                  } else {
                     car.slot = LevelView.readResult(group, position);
                  }
               } else if(this.head.forward) {
                  car.slot = LevelView.readResult(group, 4 - position);
               } else if(!this.head.forward) {
                  car.slot = LevelView.readResult(group, position);
               } else {
                  car.slot = LevelView.readResult(group, position);
               }
            } else if(this.head.facing != 1 && this.head.facing != 2 && this.head.facing != 3) {
               if(this.head.forward) {
                  car.slot = LevelView.readResult(group, 4 - position);
               } else {
                  car.slot = LevelView.readResult(group, position);
               }
            } else if(!this.head.forward) {
               car.slot = LevelView.readResult(group, 4 - position);
            } else {
               car.slot = LevelView.readResult(group, position);
            }
         }

         car = (Switch)car.next;
      }

   }

   /**
    * Maps a platform position 1..3 to a car: either position - 1 cars along or 3 - position.
    * Example: position 1 in the mirrored case walks two cars to the rear car.
    */
   public final int slotAt(TreeNode platform, int position) {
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

      return car.slot;
   }

   /**
    * A retired train is hidden, released from its platform and stopped.
    */
   public final void retire() {
      this.track.onCrash(this);
      this.head.hidden = true;
      this.head.group = null;
      this.bodyLeft.group = null;
      this.bodyRight.group = null;
      this.deactivate();
   }

   public final void deactivate() {
      this.head.active = false;
      this.bodyLeft.active = false;
      this.bodyRight.active = false;
   }

   /**
    * The head of a stopped train takes its facing from where the following car lies; each car's
    * facing is then resolved against its own tile.
    */
   private void updateFacing() {
      if(!this.active && this == this.head) {
         int newFacing = 0;
         Switch nextCar;
         // derive the head's direction from the car behind it
         if((nextCar = (Switch)this.next).col > this.col) {
            newFacing = nextCar.row == this.row?0:(nextCar.row < this.row?1:7);
         } else if(nextCar.col == this.col) {
            if(nextCar.row < this.row) {
               newFacing = 2;
            } else {
               // With the following car below or level in the same column, the facing becomes 0
               // unless both already share one.
               if(nextCar.facing == this.facing) {
                  newFacing = this.facing;
               }

            }
         } else if(nextCar.row == this.row) {
            newFacing = nextCar.progress < this.progress?(this.forward?0:4):4;
         } else {
            newFacing = nextCar.row < this.row?3:5;
         }

         this.facing = newFacing;
      }

      this.bodyLeft.facing = this.head.facing;
      this.bodyRight.facing = this.head.facing;
      this.head.facing = this.board.resolveRotation(this.head.facing, this.head.col, this.head.row);
      this.bodyLeft.facing = this.board.resolveRotation(this.bodyLeft.facing, this.bodyLeft.col, this.bodyLeft.row);
      this.bodyRight.facing = this.board.resolveRotation(this.bodyRight.facing, this.bodyRight.col, this.bodyRight.row);
   }

   public final void setDecor(Train junction, int altFacing, int length, int mainFacing) {
      this.decoration = junction;
      this.decorFacingAlt = altFacing;
      this.decorLength = length;
      this.decorFacing = mainFacing;
   }

   private void step() {
      // The middle car copies the head here and again in the loop below.
      this.bodyLeft.copyFrom(this.head);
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
            car = this.bodyLeft;
            leader = this.head;
         } else {
            car = this.bodyRight;
            leader = this.bodyLeft;
         }

         car.copyFrom(leader);
         if(this.head.forward) {
            car.progress -= LevelBoard.HALF;
         } else {
            car.progress += LevelBoard.HALF;
         }

         // A car whose progress went negative (forward) or reached 524288 (reversed) has the
         // 524288 bit set; wrapping by 524288 brings it back into 0..524287 and moves it one tile
         // back along its facing. Example: head at 131072 forward gives 131072 - 262144 = -131072,
         // wrapped to 393216 on the tile behind.
         if((car.progress & LevelBoard.TILE) != 0) {
            if(this.head.forward) {
               car.progress += LevelBoard.TILE;
            } else {
               car.progress -= LevelBoard.TILE;
            }

            // The tile shift only happens while this car still faces the head's way.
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
    * Copies movement and platform state only; slot, links, decoration and pixel position are kept.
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
      this.group = source.group;
   }
}
