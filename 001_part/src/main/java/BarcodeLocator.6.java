public class BarcodeLocator {
    Region state;
    int bitCount, count, fitRadius, gridSize, height, defaultIndex, heightFixed, inputLevel, limitB, scale, scaleBits;
    TransformCache[] blocks, blocks2;
    CurvePoint context;
    int gridSize2, aPos;

    int[] columnOffsets;
    byte[] kBytes, highMap, averageMap, pixels;
    Point bitmapSize, bounds;

    int optimizeGrid(int mode) {
        boolean breakLoops=Config.breakLoops;
        final int[]imgFrame=new int[3],mapFrame=new int[3];
        blocks[0].mapPointForward(0,2,imgFrame);
        blocks[1].mapPointForward(0,2,mapFrame);
        int hotRow=Math.abs(imgFrame[1]-mapFrame[1]),
                maxInput=Math.max(1,inputLevel),
                maxLimitB=Math.max(1,limitB),
                maxScale=Math.max(1,scale);
        int optMin=0,optMax=0,center=0;
        // mode 2 derives the range from rounded size ratios
        boolean countBased=mode==2;
        if(!countBased){
            optMin=(256*hotRow/maxInput-4352)/4>>8;
            optMax=(256*hotRow/maxLimitB-4352)/4>>8;
            center=(256*hotRow/maxScale-3840)/4>>8;
            if(optMin<fitRadius){
                optMin=fitRadius;
            }
            if(optMax>gridSize){
                optMax=gridSize;
                countBased=breakLoops;
            }
        }
        if(countBased){
            optMin=indexForSize((hotRow+maxInput/2)/maxInput)-1;
            center=indexForSize((hotRow+maxScale/2)/maxScale);
            if(optMin<height){
                optMin=height;
            }
            optMax=defaultIndex;
        }
        int[] buff=new int[3];
        int bestIndex=0;
        int[] rowScores=new int[3],bestRowScores=new int[3];
        CurvePoint curve=new CurvePoint();
        int max=-20;
        int optMinP=1;
        int remaining=optMax-optMin+1;
        // candidates are tried alternately below and above the estimate
        while(remaining>0){
            int candidate;
            if((optMinP&1)!=0){
                candidate=center-(optMinP>>1);
                if(breakLoops){
                    candidate=center+(optMinP>>1);
                }
            }else{
                candidate=center+(optMinP>>1);
            }
            if(candidate<=optMax&&candidate>=optMin){
                remaining--;
                int size;
                if(mode==1){
                    size=widthFor(candidate);
                    if(breakLoops){
                        size=heightFor(candidate);
                    }
                }else{
                    size=heightFor(candidate);
                }
                int total=0;
                int hits=0;
                for(int side=0;side<2;side++){
                    curve.m00=BitVector.fraction(1L,size<<1);
                    curve.m01.set(curve.m00);
                    curve.m20.set(BitVector.ZERO);
                    curve.m21.set(BitVector.ZERO);
                    boolean secondSide=side==1;
                    if(side==0){
                        curve.m02=BitVector.fraction(1L,size);
                        curve.m12.set(curve.m02);
                        curve.m10.set(BitVector.ZERO);
                        curve.m11.set(BitVector.ZERO);
                        secondSide=breakLoops;
                    }
                    if(secondSide){
                        curve.m10=BitVector.fraction(1L,size);
                        curve.m11.set(curve.m10);
                        curve.m02.set(BitVector.ZERO);
                        curve.m12.set(BitVector.ZERO);
                    }
                    curve.concat(context);
                    curve.update();
                    rowScores[side]=scoreCandidate(mode,curve,candidate,buff);
                    hits+=buff[0];
                    total+=buff[1];
                    if(breakLoops){
                        break;
                    }
                }
                int score=0;
                if(hits<<1>total){
                    score=1000*((hits<<1)-total)*((hits<<1)-total)/total;
                }
                if(max<score){
                    max=score;
                    bestIndex=candidate;
                    bestRowScores[0]=rowScores[0];
                    bestRowScores[1]=rowScores[1];
                    if(max>10000&&hits*100/total>85&&remaining>2){
                        remaining=2;
                    }
                }
            }
            optMinP++;
            if(breakLoops){
                break;
            }
        }
        if(max<7840){
            return 0;
        }
        aPos=bestIndex;
        int bino=0;
        switch((bestRowScores[1]<<1)+bestRowScores[0]){
            case 0:
                bino=3;
                if(!breakLoops){
                    break;
                }
            case 1:
                bino=2;
                if(!breakLoops){
                    break;
                }
            case 2:
                bino=0;
                if(!breakLoops){
                    break;
                }
            case 3:
                bino=1;
                break;
            default:
                break;
        }
        countBased=mode==2;
        if(!countBased){
            gridSize2=widthFor(aPos);
            countBased=breakLoops;
        }
        if(countBased){
            gridSize2=heightFor(aPos);
            for(int k=0;k<4;k++){
                blocks2[k]=blocks[k];
                if(breakLoops){
                    break;
                }
            }
            bino=bino+3&3;
        }
        if(bino!=3){
            // rotate the corner order by the detected orientation
            TransformCache[] tmpIt=new TransformCache[4];
            for(int k=0;k<4;++k){
                tmpIt[k]=blocks[k+bino+1&3];
                if(breakLoops){
                    break;
                }
            }
            for(int k=0;k<4;++k){
                blocks[k]=tmpIt[k];
                if(breakLoops){
                    break;
                }
            }
            final BitVector[] brVec=new BitVector[6];
            for(int k=0;k<6;++k){
                brVec[k]=new BitVector();
                if(breakLoops){
                    break;
                }
            }
            BitVector tmp=new BitVector();
            BitVector itemE=new BitVector();
            CurvePoint ti=new CurvePoint();
            CurvePoint vi=new CurvePoint();
            switch(bino){
                case 0:
                    tmp.set(BitVector.ONE);
                    BitVector.negate(tmp);
                    itemE.set(BitVector.ZERO);
                    if(!breakLoops){
                        break;
                    }
                case 1:
                    tmp.set(BitVector.ZERO);
                    itemE.set(BitVector.ONE);
                    BitVector.negate(itemE);
                    if(!breakLoops){
                        break;
                    }
                default:
                    tmp.set(BitVector.ONE);
                    itemE.set(BitVector.ZERO);
                    break;
            }
            brVec[1].set(BitVector.ZERO);
            brVec[0].set(brVec[1]);
            brVec[5].set(itemE);
            brVec[2].set(brVec[5]);
            brVec[3].set(tmp);
            BitVector.negate(tmp);
            brVec[4].set(tmp);
            ti.set(brVec);
            TransformCache.loadBaseCell(2,vi);
            vi.concat(ti);
            TransformCache.resetRow(2,vi);
            return 1;
        }
        return 1;
    }

    int scoreCandidate(int mode, CurvePoint curve, int candidate, int[] result) {
        boolean breakLoops=Config.breakLoops;
        int topScore=-1;
        int maxScore=-10000;
        int[] xs=new int[100];
        int[] ys=new int[100];
        int jump=0;
        int bound;
        int edge;
        int diagLen;
        switch(mode){
            case 2:
                bound=0;
                edge=1;
                diagLen=heightFor(candidate);
                break;
            default:
                bound=7;
                edge=7;
                diagLen=widthFor(candidate);
                if(breakLoops){
                    bound=0;
                    edge=1;
                    diagLen=heightFor(candidate);
                }
                break;
        }
        int lastStep=diagLen-2*bound;
        int[] midScore=new int[lastStep],lastScore=new int[lastStep];
        for(int index=0;index<2;++index){
            switch(index){
                case 0:
                    jump=edge-1;
                    if(breakLoops){
                        jump=diagLen-edge;
                    }
                    break;
                case 1:
                    jump=diagLen-edge;
                    break;
                default:
                    break;
            }
            curve.mapRow(bound,diagLen-bound,jump,xs,ys,0);
            for(int k=0;k<lastStep;++k){
                midScore[k]=lastScore[k]=sampleLevel(xs[k],ys[k]);
                if(breakLoops){
                    break;
                }
            }
            // counts samples whose level (against 64) matches the expected alternating pattern
            int drop=midScore[lastStep-1]<64 ? (lastStep-1&1) : 1-(lastStep-1&1);
            for(int k=1;k<lastStep-1;++k){
                midScore[k]=lastScore[k]*2-(lastScore[k-1]+lastScore[k+1])+64;
                drop+=midScore[k]<64 ? (k&1) : 1-(k&1);
                if(breakLoops){
                    break;
                }
            }
            int c=drop+(midScore[0]<64 ? 0 : 1);
            if(mode==2&&c<lastStep-c){
                c=lastStep-c;
            }
            if(maxScore<c){
                maxScore=c;
                result[0]=c;
                result[1]=lastStep;
                topScore=index;
            }
            if(breakLoops){
                return topScore;
            }
        }
        return topScore;
    }

    void blendEdgeMaps() {
        boolean breakLoops = Config.breakLoops;
        byte[] minMap = new byte[(bitmapSize.xPos + 3 >> 2 << 2) * bitmapSize.yPos];
        byte[] maxMap = new byte[(bitmapSize.xPos + 3 >> 2 << 2) * bitmapSize.yPos];
        for (int i = minMap.length - 1; i >= 0; i--) {
            maxMap[i] = 0x7F;
            if (breakLoops) {
                break;
            }
        }
        BitmapBuffer.mergeMinMax(bounds, pixels, bitmapSize, scaleBits, minMap, maxMap);
        BitmapBuffer.clampDifferences(bitmapSize, maxMap);
        BitmapBuffer.minFilter(bitmapSize, maxMap, kBytes);
        BitmapBuffer.maxFilter(bitmapSize, minMap, highMap);
        for (int i = minMap.length - 1; i >= 0; i--) {
            if (highMap[i] - kBytes[i] >= 30) {
                averageMap[i] = (byte) ((highMap[i] + kBytes[i]) >> 1);
            }
            if (breakLoops) {
                break;
            }
        }
    }

    int refineHexRing(int[] points,int base,int ring){
        boolean breakLoops=Config.breakLoops;
        int[] secC=new int[2], secD=new int[2], secE=new int[2],
                secF=new int[2], secG=new int[2], secH=new int[2],
                s1A=new int[2], s1B=new int[2],
                s2A=new int[2], s2B=new int[2],
                insA=new int[2], insB=new int[2], corA=new int[2];
        int step=(2*scale)/256,length2=Math.min(64,step*step);
        for(int op=0;op<4;++op){
            int i_12b=base+ring*12;
            int op4=op+4;
            secC[0]=points[i_12b+(op4-1&3)*3+0];
            secC[1]=points[i_12b+(op4-1&3)*3+1];
            secD[0]=s2B[0]=insB[0]=points[i_12b+op*3+0];
            secD[1]=s2B[1]=insB[1]=points[i_12b+op*3+1];
            secE[0]=s1B[0]=secH[0]=points[i_12b+(op4+1&3)*3+0];
            secE[1]=s1B[1]=secH[1]=points[i_12b+(op4+1&3)*3+1];
            secG[0]=points[i_12b+(op4+2&3)*3+0];
            secG[1]=points[i_12b+(op4+2&3)*3+1];
            int minS=0,minL=0,minP=0,minQ=0;
            for(int c=0;c<6;c++){
                int other=(ring+c)%6;
                int i12bm1p=base+other*12;
                if(other>ring&&!breakLoops){
                    secF[0]=points[i12bm1p+op*3+0];
                    secF[1]=points[i12bm1p+op*3+1];
                }else{
                    secF[0]=points[i12bm1p+(op4+1&3)*3+0];
                    secF[1]=points[i12bm1p+(op4+1&3)*3+1];
                }
                int missA=0;
                int missB=0;
                if((secF[0]!=secE[0]||secF[1]!=secE[1])&&(secF[0]!=secD[0]||secF[1]!=secD[1])){
                    if(0==intersect(secC,secD,secE,secF,corA,insA,length2)){
                        missA=1;
                    }
                    if((missA==0||breakLoops)&&minS>insA[0]){
                        minS=insA[0];
                        s2B[0]=corA[0];
                        s2B[1]=corA[1];
                    }
                    if(0==intersect(secG,secE,secD,secF,s1A,s2A,length2)){
                        missB=1;
                    }
                    if((missB==0||breakLoops)&&minL>s2A[0]){
                        minL=s2A[0];
                        s1B[0]=s1A[0];
                        s1B[1]=s1A[1];
                    }
                    if(missA==1&&missB==0&&minQ>s2A[0]){
                        minQ=s2A[0];
                        secH[0]=s1A[0];
                        secH[1]=s1A[1];
                    }
                    if(missB==1&&missA==0&&minP>insA[0]){
                        minP=insA[0];
                        insB[0]=corA[0];
                        insB[1]=corA[1];
                    }
                }
                if(breakLoops){
                    break;
                }
            }
            // move the corner that needs the smaller shift
            update:
            {
                if((s2B[0]-secD[0])*(s2B[0]-secD[0])+(s2B[1]-secD[1])*(s2B[1]-secD[1])
                        <(s1B[0]-secE[0])*(s1B[0]-secE[0])+(s1B[1]-secE[1])*(s1B[1]-secE[1])){
                    if(secD[0]!=s2B[0]||secD[1]!=s2B[1]){
                        points[i_12b+(op4&3)*3+0]=secD[0]=s2B[0];
                        points[i_12b+(op4&3)*3+1]=secD[1]=s2B[1];
                        if(!breakLoops){
                            break update;
                        }
                    }
                    points[i_12b+(op4+1&3)*3+0]=secE[0]=secH[0];
                    points[i_12b+(op4+1&3)*3+1]=secE[1]=secH[1];
                    if(!breakLoops){
                        break update;
                    }
                }
                if(secE[0]!=s1B[0]||secE[1]!=s1B[1]){
                    points[i_12b+(op4+1&3)*3+0]=secE[0]=s1B[0];
                    points[i_12b+(op4+1&3)*3+1]=secE[1]=s1B[1];
                    if(!breakLoops){
                        break update;
                    }
                }
                points[i_12b+(op4&3)*3+0]=secD[0]=insB[0];
                points[i_12b+(op4&3)*3+1]=secD[1]=insB[1];
            }
            if(breakLoops){
                return 0;
            }
        }
        return 0;
    }

    int refineHexRingAlt(int[] points, int base, int ring){
        boolean breakLoops=Config.breakLoops;
        int[] secC=new int[2], secD=new int[2], secE=new int[2],
                secF=new int[2], secG=new int[2], secH=new int[2],
                s1A=new int[2], s1B=new int[2],
                s2A=new int[2], s2B=new int[2],
                insA=new int[2], insB=new int[2], corA=new int[2];
        for (int i=0;i<4;i++) {
            int op4=i+4;
            int i_12c=base+ring*12;
            secC[0]=points[i_12c+(op4-1&3)*3+0];
            secC[1]=points[i_12c+(op4-1&3)*3+1];
            secD[0]=points[i_12c+i*3+0];
            secD[1]=points[i_12c+i*3+1];
            secE[0]=points[i_12c+(op4+1&3)*3+0];
            secE[1]=points[i_12c+(op4+1&3)*3+1];
            secG[0]=points[i_12c+(op4+2&3)*3+0];
            secG[1]=points[i_12c+(op4+2&3)*3+1];
            insB[0]=s2B[0]=secD[0];
            insB[1]=s2B[1]=secD[1];
            secH[0]=s1B[0]=secE[0];
            secH[1]=s1B[1]=secE[1];
            int minL=0,minQ=0;
            for(int x=0;x<6;x++){
                int other=(ring+x)%6;
                int ro12m1p=base+other*12;
                if(other>ring&&!breakLoops){
                    secF[0]=points[ro12m1p+i*3+0];
                    secF[1]=points[ro12m1p+i*3+1];
                }else{
                    secF[0]=points[ro12m1p+(op4+1&3)*3+0];
                    secF[1]=points[ro12m1p+(op4+1&3)*3+1];
                }
                if((secF[0]!=secE[0]||secF[1]!=secE[1])&&(secF[0]!=secD[0]||secF[1]!=secD[1])){
                    if(1==intersect(secC,secD,secE,secF,corA,insA,15*15)&&minL>insA[0]){
                        minL=insA[0];
                        s2B[0]=corA[0];
                        s2B[1]=corA[1];
                    }
                    if(1==intersect(secG,secE,secD,secF,s1A,s2A,15*15)&&minQ>s2A[0]){
                        minQ=s2A[0];
                        s1B[0]=s1A[0];
                        s1B[1]=s1A[1];
                    }
                }
                if(breakLoops){
                    break;
                }
            }
            if((secD[0]!=s2B[0])||(secD[1]!=s2B[1])){
                points[i_12c+i*3+0]=secD[0]=s2B[0];
                points[i_12c+i*3+1]=secD[1]=s2B[1];
            }
            if((secE[0]!=s1B[0])||(secE[1]!=s1B[1])){
                points[i_12c+(op4+1&3)*3+0]=secE[0]=s1B[0];
                points[i_12c+(op4+1&3)*3+1]=secE[1]=s1B[1];
            }
            if(breakLoops){
                return 0;
            }
        }
        return 0;
    }

    void collectCandidates(int[] regions, int count, int height,
                           ViewState[] regState, int[] candInfo, int stateCols,
                           IntTriple[] candList, int maxHeight) {
        boolean breakLoops = Config.breakLoops;
        for (int i = 0; i < count; i++) {
            int c = i * 14;
            if ((regions[c] > -4000) && (regions[c + 12 + 1] < height - 3)) {
                if ((regions[c] - regions[c + 6] < 3 * (regions[c + 4] - regions[c + 10])) &&
                        ((regions[c] - regions[c + 6]) * 3 > regions[c + 4] - regions[c + 10])) {
                    int size = (regions[c] - regions[c + 6] + 1) * (regions[c] - regions[c + 6] + 1)
                            + (regions[c + 4] - regions[c + 10] + 1) * (regions[c + 4] - regions[c + 10] + 1);
                    // smaller boxes are kept as plain candidates, larger ones as linked regions
                    boolean asRegion = size >= maxHeight;
                    if (!asRegion && candInfo[1] < 200) {
                        candList[candInfo[1]].first = (short) ((regions[c + 6] + regions[c]) / 2);
                        candList[candInfo[1]].second = (short) ((regions[c + 10] + regions[c + 4]) / 2);
                        candList[candInfo[1]].third = size;
                        candInfo[1]++;
                        asRegion = breakLoops;
                    }
                    if (asRegion && candInfo[0] < 200) {
                        regState[candInfo[0]].state.left = regions[c + 6];
                        regState[candInfo[0]].state.top = regions[c + 10];
                        regState[candInfo[0]].state.right = regions[c];
                        regState[candInfo[0]].state.bottom = regions[c + 4];
                        regState[candInfo[0]].asIndex = (regions[c + 6] + regions[c]) / 2;
                        regState[candInfo[0]].originY = (regions[c + 10] + regions[c + 4]) / 2;
                        regState[candInfo[0]].position = size;
                        // link into the per-row chain stored in regions
                        regState[candInfo[0]].mode =
                                regions[stateCols + regState[candInfo[0]].originY];
                        regions[stateCols + regState[candInfo[0]].originY] = candInfo[0];
                        candInfo[0]++;
                    }
                }
                regions[c] = -4000 - 1;
            }
            if (breakLoops) {
                break;
            }
        }
    }

    int findPairedEdges(int[] xOriginPixel, ViewState[] regState, int rowOffset, int height, int width,
                        int[] ones, int[] zeros) {
        boolean breakLoops = Config.breakLoops;
        int minPlateSize = 32;
        int maxPlateSize = (height * height + width * width) / 50;
        int iNumPlatesFound = 0;
        int mode3;
        for (int c = 5; c < width - 5; c++) {
            mode3 = xOriginPixel[rowOffset + c];
            while (mode3 >= 0) {
                if ((regState[mode3].position <= maxPlateSize) && (regState[mode3].position >= minPlateSize)) {
                    for (int d = c - 5; d < c + 5; d++) {
                        int mode4 = xOriginPixel[rowOffset + d];
                        while (mode4 >= 0) {
                            if ((regState[mode4].asIndex <= regState[mode3].asIndex + 5) &&
                                    (regState[mode4].asIndex >= regState[mode3].asIndex - 5) &&
                                    (mode4 != mode3) &&
                                    (regState[mode4].position > 4 * (regState[mode3].position - 1)) &&
                                    (regState[mode4].position < 10 * regState[mode3].position) &&
                                    (regState[mode4].state.left < regState[mode3].state.left) &&
                                    (regState[mode4].state.top < regState[mode3].state.top) &&
                                    (regState[mode4].state.right > regState[mode3].state.right) &&
                                    (regState[mode4].state.bottom > regState[mode3].state.bottom)){
                                if (iNumPlatesFound < 10) {
                                    ones[iNumPlatesFound] = mode4;
                                    zeros[iNumPlatesFound++] = mode3;
                                }
                            }
                            mode4 = regState[mode4].mode;
                            if (breakLoops) {
                                break;
                            }
                        }
                        if (breakLoops) {
                            break;
                        }
                    }
                }
                mode3 = regState[mode3].mode;
                if (breakLoops) {
                    break;
                }
            }
            if (breakLoops) {
                return iNumPlatesFound;
            }
        }
        return iNumPlatesFound;
    }

    int traceRunBoundaries(int[] outs, int anchor, int row, int start, int end) {
        boolean breakLoops = Config.breakLoops;
        int i = 0;
        if (anchor == -1) {
            outs[0] = (short) (row + 1);
            return 1;
        }
        int x = anchor + start;
        int x2 = anchor + end;
        byte b5 = pixels[x2 - 2];
        byte b6 = pixels[x2 - 1];
        // sentinels so that the last run ends inside the row
        pixels[x2 - 2] |= 1;
        pixels[x2 - 1] &= 0xfe;
        while (true) {
            if ((x & 3) != 0 && (pixels[x] & 1) != 0) {
                x++;
                if (!breakLoops) {
                    continue;
                }
            }
            if ((pixels[x] & 1) != 0) {
                // skip set pixels four at a time
                int work = pixels[x] << 24 | pixels[x + 1] << 16 | pixels[x + 2] << 8 | pixels[x + 3];
                while ((work & 0x1010101) == 16843009) {
                    x += 4;
                    work = pixels[x] << 24 | pixels[x + 1] << 16 | pixels[x + 2] << 8 | pixels[x + 3];
                    if (breakLoops) {
                        break;
                    }
                }
                do {
                    if ((pixels[x] & 1) == 0) {
                        break;
                    }
                    x++;
                } while (!breakLoops);
            }
            outs[i++] = x - anchor;
            if (x >= x2 - 1) {
                outs[i - 1] = end + 1;
                pixels[x2 - 2] = b5;
                pixels[x2 - 1] = b6;
                return i;
            }
            while ((pixels[x] & 1) == 0) {
                x++;
                if (breakLoops) {
                    break;
                }
            }
            outs[i++] = x - anchor;
        }
    }
}
