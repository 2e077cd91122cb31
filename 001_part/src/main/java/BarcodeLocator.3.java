public class BarcodeLocator {
   Region state;
   int bitCount;
   int mode;
   int gridSize;
   int scale;
   TransformCache[] blocks;
   int[] scores;
   CurvePoint context;
   int moduleSize;
   int aPos;
   byte[] pixels;
   int[] runLengths;
   int[] dirX;
   int[] dirY;
   int abCount;
   int jbIndex;

   int refineCorners(int[] points, int offset) {
      boolean earlyExit = Config.earlyExit;
      int[] xs = new int[4];
      int[] ys = new int[4];
      int[] dx = new int[4];
      int[] dy = new int[4];
      int[] lengthSq = new int[4];
      int[] dot = new int[4];
      xs[0] = points[offset];
      xs[1] = points[offset + 3];
      xs[2] = points[offset + 6];
      xs[3] = points[offset + 9];
      ys[0] = points[offset + 1];
      ys[1] = points[offset + 4];
      ys[2] = points[offset + 7];
      ys[3] = points[offset + 10];
      int scale = this.scale;
      int side = 0;
      while(side < 4) {
         int next = side + 1 & 3;
         dx[side] = xs[side] - xs[next];
         dy[side] = ys[side] - ys[next];
         ++side;
         if(earlyExit) {
            break;
         }
      }

      int maxLength = 0;
      int current = 0;
      while(current < 4) {
         int next = current + 1 & 3;
         lengthSq[current] = dx[current] * dx[current] + dy[current] * dy[current];
         dot[current] = dx[current] * dx[next] + dy[current] * dy[next];
         if(maxLength < lengthSq[current]) {
            maxLength = lengthSq[current];
         }

         ++current;
         if(earlyExit) {
            break;
         }
      }

      if(maxLength < 256) {
         return -1;
      }

      // scale the squared lengths down so the products below stay in range
      int shift = 0;
      while(maxLength > 16383) {
         maxLength >>= 1;
         ++shift;
         if(earlyExit) {
            break;
         }
      }

      if(shift > 0) {
         int n = 0;
         do {
            if(n >= 4) {
               break;
            }

            lengthSq[n] >>= shift;
            dot[n] >>= shift;
            ++n;
         } while(!earlyExit);
      }

      int bestNext = -1;
      int bestSide = -1;
      int bestError = 99999999;
      int index = 0;
      while(index < 4) {
         int next = index + 1 & 3;
         if(lengthSq[index] == 0 || lengthSq[next] == 0) {
            break;
         }

         int ratio;
         if(lengthSq[index] < lengthSq[next]) {
            ratio = lengthSq[index] * 100 / lengthSq[next];
            if(earlyExit) {
               ratio = lengthSq[next] * 100 / lengthSq[index];
            }
         } else {
            ratio = lengthSq[next] * 100 / lengthSq[index];
         }

         int orthogonality = 100 - dot[index] * dot[index] * 100 / (lengthSq[index] * lengthSq[next]);
         if(lengthSq[index] * 100 > lengthSq[next] * 75 && lengthSq[next] * 100 > lengthSq[index] * 75
               && dot[index] * dot[index] < (lengthSq[index] * lengthSq[next] >> 4) * 1) {
            int error = ratio * orthogonality - 10000;
            if(error < 0) {
               error *= -1;
            }

            if(error < bestError) {
               bestError = error;
               bestSide = index;
               bestNext = next;
            }
         }

         ++index;
         if(earlyExit) {
            break;
         }
      }

      if(bestSide != -1 && bestNext != -1) {
         int opposite = bestNext + 1 & 3;
         int fourth = opposite + 1 & 3;
         int reference = bestSide;
         if(lengthSq[reference] * 10 * 10 < lengthSq[opposite] * 8 * 8 || lengthSq[opposite] * 10 * 10 < lengthSq[reference] * 8 * 8
               || lengthSq[reference] * 10 * 10 < lengthSq[fourth] * 8 * 8 || lengthSq[fourth] * 10 * 10 < lengthSq[reference] * 8 * 8) {
            // rebuild the fourth corner as a parallelogram from the best right angle
            xs[fourth] = xs[opposite] + dx[reference];
            ys[fourth] = ys[opposite] + dy[reference];
            points[offset] = xs[0];
            points[offset + 3] = xs[1];
            points[offset + 6] = xs[2];
            points[offset + 9] = xs[3];
            points[offset + 1] = ys[0];
            points[offset + 4] = ys[1];
            points[offset + 7] = ys[2];
            points[offset + 10] = ys[3];
         }

         return 0;
      }

      return -1;
   }

   int scanRuns(int start, int step, int length) {
      boolean earlyExit = Config.earlyExit;
      int lastStep = step - 1;
      if(start == -1) {
         this.runLengths[0] = length + step + 1;
         return 1;
      }

      int spareCount = 0;
      int runCount = 0;
      int pos = start;
      int end = start + length;
      // sentinels so that every scan stops before the end of the line
      this.pixels[end - 2] |= 1;
      this.pixels[end - 1] &= 0xfe;

      while(true) {
         if((pos & 3) != 0 && (this.pixels[pos] & 1) != 0) {
            ++pos;
            if(!earlyExit) {
               continue;
            }
         }

         if((this.pixels[pos] & 1) != 0) {
            // skip four set pixels at a time
            int wordPos = pos;
            int word = (this.pixels[wordPos] << 24) + (this.pixels[wordPos + 1] << 16) + (this.pixels[wordPos + 2] << 8) + this.pixels[wordPos + 3];
            while((word & 0x1010101) == 16843009) {
               wordPos += 4;
               word = (this.pixels[wordPos] << 24) + (this.pixels[wordPos + 1] << 16) + (this.pixels[wordPos + 2] << 8) + this.pixels[wordPos + 3];
               if(earlyExit) {
                  break;
               }
            }

            pos = wordPos;
            do {
               if((this.pixels[pos] & 1) == 0) {
                  break;
               }

               ++pos;
            } while(!earlyExit);
         }

         this.runLengths[runCount++] = pos - start;
         if(pos >= end - 1) {
            this.runLengths[runCount - 1] = length + step + 1;
            return runCount;
         }

         while((this.pixels[pos] & 1) == 0) {
            if(step > 0 && pos - start + lastStep < length - 1 && (this.pixels[pos + lastStep] & 1) == 0) {
               pos += step;
               if(!earlyExit) {
                  continue;
               }
            }

            ++pos;
            if(earlyExit) {
               break;
            }
         }

         this.runLengths[runCount++] = pos - start;
      }
   }

   int mergeSegments(int[] previousDepth, int[] previousSegments, int previousCount, int[] depth, int[] segments, int row, int runCount, int maxDepth, int width) {
      boolean earlyExit = Config.earlyExit;
      int prevPos = 1;
      int depthPos = 1;
      int runIndex = 0;
      int inSegment = 0;
      int segmentEnd = -1;
      int segmentIndex = -1;
      int segmentCount = 0;
      ++maxDepth;
      int x = 0;
      int segmentStart = 0;
      int runNumber = 0;

      while(runNumber < runCount) {
         scan:
         while(x < this.runLengths[runIndex]) {
            if(x > segmentEnd) {
               if(++segmentIndex < previousCount) {
                  segmentStart = previousSegments[3 * segmentIndex];
                  segmentEnd = previousSegments[3 * segmentIndex + 1];
                  if(earlyExit) {
                     segmentEnd = segmentStart = width + maxDepth + 9;
                  }
               } else {
                  segmentEnd = segmentStart = width + maxDepth + 9;
               }
            }

            int gapEnd = segmentStart < this.runLengths[runIndex] ? segmentStart : this.runLengths[runIndex];
            while(true) {
               gap: {
                  if(x < gapEnd) {
                     decrement: {
                        if(depth[depthPos - 1] > 1) {
                           depth[depthPos] = depth[depthPos - 1] - 1;
                           if(!earlyExit) {
                              break decrement;
                           }
                        }

                        depth[depthPos] = 0;
                        if(!earlyExit) {
                           break gap;
                        }
                     }

                     ++x;
                     ++depthPos;
                     ++prevPos;
                     if(!earlyExit) {
                        continue;
                     }
                  }
               }

               if(x < gapEnd) {
                  if(inSegment == 1) {
                     segments[3 * segmentCount + 1] = x - 1;
                     segments[3 * segmentCount + 2] = -1;
                     ++segmentCount;
                     inSegment = 0;
                  }

                  depthPos += gapEnd - x;
                  prevPos += gapEnd - x;
                  x = gapEnd;
                  if(!earlyExit) {
                     continue scan;
                  }
               }

               int overlapEnd = segmentEnd + 1 < this.runLengths[runIndex] ? segmentEnd + 1 : this.runLengths[runIndex];
               while(x < overlapEnd) {
                  int value;
                  if(previousDepth[prevPos] < previousDepth[prevPos - 1]) {
                     value = previousDepth[prevPos - 1];
                     if(earlyExit) {
                        value = previousDepth[prevPos];
                     }
                  } else {
                     value = previousDepth[prevPos];
                  }

                  if(inSegment == 1 && value < depth[depthPos - 1]) {
                     value = depth[depthPos - 1];
                  }

                  depth[depthPos] = value - 1;
                  update: {
                     if(depth[depthPos] == 0) {
                        if(inSegment != 1) {
                           break update;
                        }

                        segments[3 * segmentCount + 1] = x - 1;
                        segments[3 * segmentCount + 2] = -1;
                        ++segmentCount;
                        inSegment = 0;
                        if(!earlyExit) {
                           break update;
                        }
                     }

                     if(inSegment == 0) {
                        segments[3 * segmentCount] = x;
                        depth[depthPos - 1] = 0;
                        inSegment = 1;
                     }
                  }

                  ++x;
                  ++depthPos;
                  ++prevPos;
                  if(earlyExit) {
                     break;
                  }
               }

               if(x < this.runLengths[runIndex]) {
                  depth[depthPos] = 0;
                  if(0 < depth[depthPos - 1] - 1) {
                     depth[depthPos] = depth[depthPos - 1] - 1;
                  }

                  if(depth[depthPos] == 0 && inSegment == 1) {
                     segments[3 * segmentCount + 1] = x - 1;
                     segments[3 * segmentCount + 2] = -1;
                     ++segmentCount;
                     inSegment = 0;
                  }

                  ++x;
                  ++depthPos;
                  ++prevPos;
                  if(earlyExit) {
                     break;
                  }
               }

               continue scan;
            }

            break;
         }

         ++runIndex;
         if(++runNumber >= runCount) {
            return segmentCount;
         }

         if(inSegment == 0) {
            segments[3 * segmentCount] = x;
            if(x > 0) {
               depth[depthPos - 1] = 0;
            }

            inSegment = 1;
         }

         prevPos += this.runLengths[runIndex] - x;
         do {
            depth[depthPos++] = maxDepth;
            ++x;
         } while(x < this.runLengths[runIndex]);

         ++runIndex;
         ++runNumber;
         if(earlyExit) {
            return segmentCount;
         }
      }

      return segmentCount;
   }

   int matchEdges(int row, int[] previousSegments, int previousCount, int[] currentSegments, int currentCount, int[] candidates, int candidateCount, int refX, int refY) {
      boolean earlyExit = Config.earlyExit;
      int previousPos = 0;
      int currentPos = 0;
      int previousIndex = 0;
      int currentIndex = 0;

      while(previousIndex < previousCount && currentIndex < currentCount) {
         if(previousSegments[previousPos] < currentSegments[currentPos]) {
            if(previousSegments[previousPos + 1] + 1 < currentSegments[currentPos]) {
               ++previousIndex;
               previousPos += 3;
               if(!earlyExit) {
                  continue;
               }
            }

            if(currentSegments[currentPos + 2] < 0) {
               currentSegments[currentPos + 2] = previousSegments[previousPos + 2];
               candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
               if(earlyExit) {
                  this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
               }
            } else {
               this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
            }

            if(previousSegments[previousPos + 1] < currentSegments[currentPos + 1]) {
               ++previousIndex;
               previousPos += 3;
               if(!earlyExit) {
                  continue;
               }
            }

            ++currentIndex;
            currentPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         if(currentSegments[currentPos + 1] + 1 < previousSegments[previousPos]) {
            if(currentSegments[currentPos + 2] < 0) {
               candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
            }

            ++currentIndex;
            currentPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         if(currentSegments[currentPos + 2] < 0) {
            currentSegments[currentPos + 2] = previousSegments[previousPos + 2];
            candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
            if(earlyExit) {
               this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
            }
         } else {
            this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
         }

         if(previousSegments[previousPos + 1] < currentSegments[currentPos + 1]) {
            ++previousIndex;
            previousPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         ++currentIndex;
         currentPos += 3;
         if(earlyExit) {
            break;
         }
      }

      while(currentIndex < currentCount) {
         candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
         ++currentIndex;
         currentPos += 3;
         if(earlyExit) {
            break;
         }
      }

      return candidateCount;
   }

   int recordCandidate(int[] candidates, int candidateCount, int row, int[] segments, int pos, int refX, int refY) {
      boolean earlyExit = Config.earlyExit;
      // each candidate holds 12 values per direction, then its distance and last row
      int stride = 74;
      int directions = 6;
      if(this.jbIndex == 2 && this.mode != 2) {
         stride = 14;
         directions = 1;
      }

      if(segments[pos + 2] < 0) {
         int base = candidateCount * stride;
         if(candidates[base + directions * 12 + 1] != 0) {
            int reused = this.findBestRow(candidates, candidateCount, row);
            segments[pos + 2] = reused;
            base = reused * stride;
            if(earlyExit) {
               segments[pos + 2] = candidateCount++;
            }
         } else {
            segments[pos + 2] = candidateCount++;
         }

         int direction = 0;
         while(direction < directions) {
            int dx = this.dirX[direction];
            int dy = this.dirY[direction];
            int cell = base + direction * 12;
            int segmentEnd = segments[pos + 1];
            candidates[cell + 9 + 0] = segmentEnd;
            candidates[cell + 0 + 0] = segmentEnd;
            int segmentStart = segments[pos];
            candidates[cell + 6 + 0] = segmentStart;
            candidates[cell + 3 + 0] = segmentStart;
            candidates[cell + 9 + 1] = row;
            candidates[cell + 6 + 1] = row;
            candidates[cell + 3 + 1] = row;
            candidates[cell + 0 + 1] = row;
            candidates[cell + 0 + 2] = dy * segments[pos + 1] + dx * row;
            candidates[cell + 3 + 2] = -dx * segments[pos] + dy * row;
            candidates[cell + 6 + 2] = -dy * segments[pos] - dx * row;
            candidates[cell + 9 + 2] = dx * segments[pos + 1] - dy * row;
            ++direction;
            if(earlyExit) {
               break;
            }
         }

         candidates[base + direction * 12] = Math.abs(segments[pos] - refX) + Math.abs(row - refY);
         candidates[base + direction * 12 + 1] = row;
         if(!earlyExit) {
            return candidateCount;
         }
      }

      int base = segments[pos + 2] * stride;
      // follow merged candidates to their target
      while(candidates[base + 0] < -4000) {
         segments[pos + 2] = candidates[base + 1];
         base = candidates[base + 1] * stride;
         if(earlyExit) {
            break;
         }
      }

      int direction = 0;
      while(direction < directions) {
         int dx = this.dirX[direction];
         int dy = this.dirY[direction];
         int cell = base + direction * 12;
         int extent0 = dy * segments[pos + 1] + dx * row;
         if(candidates[cell + 0 + 2] < extent0) {
            candidates[cell + 0 + 2] = extent0;
            candidates[cell + 0] = segments[pos + 1];
            candidates[cell + 1] = row;
         }

         int extent1 = -dx * segments[pos] + dy * row;
         if(candidates[cell + 3 + 2] < extent1) {
            candidates[cell + 3 + 2] = extent1;
            candidates[cell + 3] = segments[pos];
            candidates[cell + 4] = row;
         }

         int extent2 = -dy * segments[pos] - dx * row;
         if(candidates[cell + 6 + 2] < extent2) {
            candidates[cell + 6 + 2] = extent2;
            candidates[cell + 6] = segments[pos];
            candidates[cell + 7] = row;
         }

         int extent3 = dx * segments[pos + 1] - dy * row;
         if(candidates[cell + 9 + 2] < extent3) {
            candidates[cell + 9 + 2] = extent3;
            candidates[cell + 9] = segments[pos + 1];
            candidates[cell + 10] = row;
         }

         ++direction;
         if(earlyExit) {
            break;
         }
      }

      int distance = Math.abs(segments[pos] - refX) + Math.abs(row - refY);
      if(candidates[base + directions * 12] > distance) {
         candidates[base + directions * 12] = distance;
      }

      candidates[base + directions * 12 + 1] = row;
      return candidateCount;
   }

   int findBestRow(int[] candidates, int count, int row) {
      boolean earlyExit = Config.earlyExit;
      int result = 0;
      int[] best = new int[2];
      int stride = 74;
      int directions = 6;
      if(this.jbIndex == 2 && this.mode != 2) {
         stride = 14;
         directions = 1;
      }

      int found = 0;
      int index = 0;
      while(index < count) {
         int base = index * stride;
         check: {
            if(candidates[base + directions * 12 + 1] < row - 1) {
               if(candidates[base + 0] < -4000) {
                  return index;
               }

               if(found == 0) {
                  best[0] = index;
                  best[1] = candidates[base + directions * 12];
                  ++found;
                  if(!earlyExit) {
                     break check;
                  }
               }

               int chosen;
               if(best[1] > candidates[base + directions * 12]) {
                  chosen = best[0];
                  if(!earlyExit) {
                     return chosen;
                  }
               }

               chosen = index;
               return chosen;
            }
         }

         ++index;
         if(earlyExit) {
            break;
         }
      }

      return result;
   }

   void linkGroups(int[] candidates, int first, int second) {
      boolean earlyExit = Config.earlyExit;
      int stride = 74;
      int directions = 6;
      if(this.jbIndex == 2 && this.mode != 2) {
         stride = 14;
         directions = 1;
      }

      int firstBase = first * stride;
      while(candidates[firstBase + 0] < -4000) {
         first = candidates[firstBase + 1];
         firstBase = first * stride;
         if(earlyExit) {
            break;
         }
      }

      int secondBase = second * stride;
      while(candidates[secondBase + 0] < -4000) {
         second = candidates[secondBase + 1];
         secondBase = second * stride;
         if(earlyExit) {
            break;
         }
      }

      if(first == second) {
         return;
      }

      int target = firstBase;
      int source = secondBase;
      int n = 0;
      while(n < 4 * directions) {
         if(candidates[target + 2] < candidates[source + 2]) {
            candidates[target + 2] = candidates[source + 2];
            candidates[target + 0] = candidates[source + 0];
            candidates[target + 1] = candidates[source + 1];
         }

         target += 3;
         source += 3;
         ++n;
         if(earlyExit) {
            break;
         }
      }

      if(candidates[target + 0] > candidates[source + 0]) {
         candidates[target + 0] = candidates[source + 0];
      }

      if(candidates[target + 1] < candidates[source + 1]) {
         candidates[target + 1] = candidates[source + 1];
      }

      // mark the second group as merged into the first
      candidates[secondBase + 0] = -4001;
      candidates[secondBase + 1] = first;
   }

   boolean buildPerspective(int index) {
      boolean earlyExit = Config.earlyExit;
      int[][] corners = new int[4][2];
      BitVector[][] values = new BitVector[4][2];
      int n = 0;
      while(n < 4) {
         this.blocks[n].mapPointForward(0, 0, corners[n]);
         values[n][0] = BitVector.fromFraction(corners[n][0], 256L);
         values[n][1] = BitVector.fromFraction(corners[n][1], 256L);
         ++n;
         if(earlyExit) {
            break;
         }
      }

      CurvePoint transform = new CurvePoint();
      transform.combineStates(values[1], values[0], values[2], values[3]);
      this.context = transform;
      // area of the quadrilateral
      this.abCount = 0;
      int k = 0;
      while(k < 4) {
         int next = (k + 1) % 4;
         this.abCount += (corners[next][1] + corners[k][1] >> 8) * (corners[next][0] - corners[k][0] >> 8);
         ++k;
         if(earlyExit) {
            break;
         }
      }

      this.abCount /= 2;
      if(this.abCount < 0) {
         this.abCount = -this.abCount;
      }

      BitVector size = new BitVector(BitVector.sqrt(BitVector.valueOf(this.abCount)));
      CurvePoint scaled = new CurvePoint();
      scaled.setDenominators(BitVector.divide(BitVector.ONE, size));
      scaled.multiplyState(transform);
      CurvePoint result = new CurvePoint();
      result.computeCoefficients(scaled);
      TransformCache.resetRow(index, result);
      return true;
   }

   boolean locateFinders() {
      boolean earlyExit = Config.earlyExit;
      int[] first = new int[2];
      int[] second = new int[2];
      int near = 200;
      int far = 800;
      int threshold = 80;
      this.blocks[0].mapPointForward(0, 2, first);
      this.blocks[1].mapPointForward(0, 2, second);
      this.moduleSize = Math.abs(first[1] - second[1]) / (this.aPos * 4 + 17);
      int shift = this.countHalvings(this.moduleSize, 512);
      int expected = (this.moduleSize >> shift) * 9 + 128 >> 8;
      int[] corner = new int[2];
      int[] scaled = new int[2];
      int[] bounds = new int[6];
      int[] offset = new int[2];
      int count = 0;
      int block = 0;

      while(block < 4) {
         this.scores[block] = 0;
         setBounds: {
            thirdCase: {
               secondCase: {
                  switch(block) {
                  case 0:
                     bounds[0] = -near;
                     bounds[1] = -far;
                     bounds[2] = far;
                     bounds[3] = near;
                     if(earlyExit) {
                        break;
                     }

                     break setBounds;
                  case 1:
                     break;
                  case 2:
                     break secondCase;
                  case 3:
                     break thirdCase;
                  default:
                     break setBounds;
                  }

                  bounds[0] = -near;
                  bounds[1] = -near;
                  bounds[2] = far;
                  bounds[3] = far;
                  if(!earlyExit) {
                     break setBounds;
                  }
               }

               bounds[0] = -far;
               bounds[1] = -near;
               bounds[2] = near;
               bounds[3] = far;
               if(!earlyExit) {
                  break setBounds;
               }
            }

            bounds[0] = -far;
            bounds[1] = -far;
            bounds[2] = near;
            bounds[3] = near;
         }

         setOffset: {
            thirdOffset: {
               secondOffset: {
                  switch(block) {
                  case 0:
                     offset[0] = 350;
                     offset[1] = -350;
                     if(earlyExit) {
                        break;
                     }

                     break setOffset;
                  case 1:
                     break;
                  case 2:
                     break secondOffset;
                  case 3:
                     break thirdOffset;
                  default:
                     break setOffset;
                  }

                  offset[0] = 350;
                  offset[1] = 350;
                  if(!earlyExit) {
                     break setOffset;
                  }
               }

               offset[0] = -350;
               offset[1] = 350;
               if(!earlyExit) {
                  break setOffset;
               }
            }

            offset[0] = -350;
            offset[1] = -350;
         }

         this.blocks[block].mapPointForward(shift, 2, corner);
         scaled[0] = corner[0] * 100 >> 8;
         scaled[1] = corner[1] * 100 >> 8;
         if(!this.refinePattern(block, shift, scaled, bounds, offset, expected, 0)) {
            return false;
         }

         if(this.scores[block] < threshold) {
            ++count;
         }

         ++block;
         if(earlyExit) {
            break;
         }
      }

      if(count == 0) {
         int lowestScore = 1000;
         int lowestBlock = -1;
         int k = 0;
         while(k < 4) {
            if(this.scores[k] >= 200) {
               ++count;
            }

            if(this.scores[k] < lowestScore) {
               lowestScore = this.scores[k];
               lowestBlock = k;
            }

            ++k;
            if(earlyExit) {
               break;
            }
         }

         if(lowestBlock != -1 && count == 3) {
            this.scores[lowestBlock] = 0;
            if(!earlyExit) {
               return true;
            }
         }

         if(this.scores[lowestBlock] < threshold) {
            this.scores[lowestBlock] = 0;
            if(!earlyExit) {
               return true;
            }
         }

         this.scores[3] = 0;
         return true;
      }

      return true;
   }
}
