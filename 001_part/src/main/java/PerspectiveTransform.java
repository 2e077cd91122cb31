// Fixed-point perspective transform: px0/px1 translation, pz0..qx1 linear part, qz0/qz1 projective terms
class PerspectiveTransform {
    BitVector px0 = new BitVector();
    BitVector px1 = new BitVector();
    BitVector pz0 = new BitVector();
    BitVector pz1 = new BitVector();
    BitVector qx0 = new BitVector();
    BitVector qx1 = new BitVector();
    BitVector qz0 = new BitVector();
    BitVector qz1 = new BitVector();

    long xValue;
    long yValue;
    long xScaleA;
    long yScaleA;
    long xScaleB;
    long yScaleB;
    long zValue;
    long zOffset;

    long ladderX;
    long ladderY;
    long ladderZ;
    long tX0;
    long tY0;
    long tZ0;
    long tX1;
    long tY1;
    long tZ1;
    long tXm;
    long tYm;
    long tZm;

    PerspectiveTransform() {
        this.px0.set(BitVector.ZERO);
        this.px1.set(BitVector.ZERO);
        this.pz0.set(BitVector.ONE);
        this.pz1.set(BitVector.ZERO);
        this.qx0.set(BitVector.ZERO);
        this.qx1.set(BitVector.ONE);
        this.qz0.set(BitVector.ZERO);
        this.qz1.set(BitVector.ZERO);
    }

    void copyFrom(PerspectiveTransform other) {
        this.px0.set(other.px0);
        this.px1.set(other.px1);
        this.pz0.set(other.pz0);
        this.pz1.set(other.pz1);
        this.qx0.set(other.qx0);
        this.qx1.set(other.qx1);
        this.qz0.set(other.qz0);
        this.qz1.set(other.qz1);
        this.xValue = other.xValue;
        this.yValue = other.yValue;
        this.xScaleA = other.xScaleA;
        this.yScaleA = other.yScaleA;
        this.xScaleB = other.xScaleB;
        this.yScaleB = other.yScaleB;
        this.zValue = other.zValue;
        this.zOffset = other.zOffset;
    }

    void exportState() {
        this.xValue = BitVector.toLong(this.px0);
        this.yValue = BitVector.toLong(this.px1);
        this.xScaleA = BitVector.toLong(this.pz0) >> 8;
        this.yScaleA = BitVector.toLong(this.pz1) >> 8;
        this.xScaleB = BitVector.toLong(this.qx0) >> 8;
        this.yScaleB = BitVector.toLong(this.qx1) >> 8;
        this.zValue = BitVector.toLong(this.qz0);
        this.zOffset = BitVector.toLong(this.qz1);
    }

    void projectToScreen(int x, int y, int[] screen) {
        int denom = (int) (16777216L + ((this.zValue * x + this.zOffset * y) >> 16));
        screen[0] = (int) ((this.xValue + this.xScaleA * x + this.xScaleB * y) / denom);
        screen[1] = (int) ((this.yValue + this.yScaleA * x + this.yScaleB * y) / denom);
    }

    // Samples a row of points along a quadratic fitted through the projected start, middle and end
    void ladderPoints(int start, int end, int focus, int[] xPoints, int[] yPoints, int mode) {
        boolean doRun = Config.branchFlag;
        int range = end - start;
        if (mode == 0) {
            this.ladderX = this.xValue + this.xScaleB * (focus << 8);
            this.ladderY = this.yValue + this.yScaleB * (focus << 8);
            this.ladderZ = this.zOffset * (focus << 8);
            this.tX0 = this.xScaleA * (start << 8);
            this.tY0 = this.yScaleA * (start << 8);
            this.tZ0 = this.zValue * (start << 8);
            this.tX1 = this.xScaleA * (end << 8);
            this.tY1 = this.yScaleA * (end << 8);
            this.tZ1 = this.zValue * (end << 8);
            this.tXm = this.xScaleA * ((start + end) << 7);
            this.tYm = this.yScaleA * ((start + end) << 7);
            this.tZm = this.zValue * ((start + end) << 7);
            if (doRun) {
                this.ladderX += this.xScaleB << 8;
                this.ladderY += this.yScaleB << 8;
                this.ladderZ += this.zOffset << 8;
            }
        } else {
            this.ladderX += this.xScaleB << 8;
            this.ladderY += this.yScaleB << 8;
            this.ladderZ += this.zOffset << 8;
        }
        long denom0 = 16777216L + ((this.ladderZ + this.tZ0) >> 16);
        int x0 = (int) ((this.ladderX + this.tX0) / denom0);
        int y0 = (int) ((this.ladderY + this.tY0) / denom0);
        long denom1 = 16777216L + ((this.ladderZ + this.tZ1) >> 16);
        int x1 = (int) ((this.ladderX + this.tX1) / denom1);
        int y1 = (int) ((this.ladderY + this.tY1) / denom1);
        long denomM = 16777216L + ((this.ladderZ + this.tZm) >> 16);
        int xm = (int) ((this.ladderX + this.tXm) / denomM);
        int ym = (int) ((this.ladderY + this.tYm) / denomM);
        int dx0 = (x1 - x0) / 2;
        int dx1 = (x1 - xm) - dx0;
        int dy0 = (y1 - y0) / 2;
        int dy1 = (y1 - ym) - dy0;
        int index = 0;
        while (index <= range) {
            int t = (index << 1) - range;
            int sq = t * t;
            xPoints[index] = ((dx1 * sq / range) + dx0 * t) / range + xm;
            yPoints[index] = ((dy1 * sq / range) + dy0 * t) / range + ym;
            index++;
            if (doRun) {
                return;
            }
        }
    }

    void multiplyState(PerspectiveTransform other) {
        boolean doRun = Config.branchFlag;
        BitVector[] products = new BitVector[11];
        BitVector[] temps = new BitVector[3];
        int index = 0;
        while (index < 3) {
            temps[index] = new BitVector();
            index++;
            if (doRun) {
                break;
            }
        }
        BitVector.multiplyInto(other.pz0, this.px0, temps[0]);
        BitVector.multiplyInto(other.qx0, this.px1, temps[1]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[1] = BitVector.add(temps[0], other.px0);
        BitVector.multiplyInto(other.pz1, this.px0, temps[0]);
        BitVector.multiplyInto(other.qx1, this.px1, temps[1]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[2] = BitVector.add(temps[0], other.px1);
        BitVector.multiplyInto(other.pz0, this.pz0, temps[0]);
        BitVector.multiplyInto(other.qx0, this.pz1, temps[1]);
        BitVector.multiplyInto(other.px0, this.qz0, temps[2]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[3] = BitVector.add(temps[0], temps[2]);
        BitVector.multiplyInto(other.pz1, this.pz0, temps[0]);
        BitVector.multiplyInto(other.qx1, this.pz1, temps[1]);
        BitVector.multiplyInto(other.px1, this.qz0, temps[2]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[4] = BitVector.add(temps[0], temps[2]);
        BitVector.multiplyInto(other.pz0, this.qx0, temps[0]);
        BitVector.multiplyInto(other.qx0, this.qx1, temps[1]);
        BitVector.multiplyInto(other.px0, this.qz1, temps[2]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[5] = BitVector.add(temps[0], temps[2]);
        BitVector.multiplyInto(other.pz1, this.qx0, temps[0]);
        BitVector.multiplyInto(other.qx1, this.qx1, temps[1]);
        BitVector.multiplyInto(other.px1, this.qz1, temps[2]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[6] = BitVector.add(temps[0], temps[2]);
        BitVector.multiplyInto(other.qz0, this.pz0, temps[0]);
        BitVector.multiplyInto(other.qz1, this.pz1, temps[1]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[7] = BitVector.add(temps[0], this.qz0);
        BitVector.multiplyInto(other.qz0, this.qx0, temps[0]);
        BitVector.multiplyInto(other.qz1, this.qx1, temps[1]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[8] = BitVector.add(temps[0], this.qz1);
        BitVector.multiplyInto(other.qz0, this.px0, temps[0]);
        BitVector.multiplyInto(other.qz1, this.px1, temps[1]);
        BitVector.addInPlace(temps[0], temps[1]);
        products[9] = BitVector.add(temps[0], BitVector.ONE);
        BitVector.divideInto(products[1], products[9], this.px0);
        BitVector.divideInto(products[2], products[9], this.px1);
        BitVector.divideInto(products[3], products[9], this.pz0);
        BitVector.divideInto(products[4], products[9], this.pz1);
        BitVector.divideInto(products[5], products[9], this.qx0);
        BitVector.divideInto(products[6], products[9], this.qx1);
        BitVector.divideInto(products[7], products[9], this.qz0);
        BitVector.divideInto(products[8], products[9], this.qz1);
        if (TextStyle.nextId != 0) {
            Config.branchFlag = !doRun;
        }
    }

    // Sets this transform to the inverse of the other one via cofactors
    void computeCoefficients(PerspectiveTransform other) {
        BitVector pz0 = other.pz0;
        BitVector qx0 = other.qx0;
        BitVector px0 = other.px0;
        BitVector pz1 = other.pz1;
        BitVector qx1 = other.qx1;
        BitVector px1 = other.px1;
        BitVector qz0 = other.qz0;
        BitVector qz1 = other.qz1;
        BitVector one = BitVector.ONE;
        BitVector t0 = BitVector.subtract(BitVector.multiply(px1, qz1), BitVector.multiply(qx1, one));
        BitVector t1 = BitVector.subtract(BitVector.multiply(qx0, one), BitVector.multiply(px0, qz1));
        BitVector t2 = BitVector.subtract(BitVector.multiply(px0, qx1), BitVector.multiply(qx0, px1));
        BitVector t3 = BitVector.subtract(BitVector.multiply(pz1, one), BitVector.multiply(px1, qz0));
        BitVector t4 = BitVector.subtract(BitVector.multiply(px0, qz0), BitVector.multiply(pz0, one));
        BitVector t5 = BitVector.subtract(BitVector.multiply(pz0, px1), BitVector.multiply(px0, pz1));
        BitVector t6 = BitVector.subtract(BitVector.multiply(qx1, qz0), BitVector.multiply(pz1, qz1));
        BitVector t7 = BitVector.subtract(BitVector.multiply(pz0, qz1), BitVector.multiply(qx0, qz0));
        BitVector t8 = BitVector.subtract(BitVector.multiply(pz1, qx0), BitVector.multiply(pz0, qx1));
        this.px0.set(BitVector.divide(t2, t8));
        this.px1.set(BitVector.divide(t5, t8));
        this.pz0.set(BitVector.divide(t0, t8));
        this.pz1.set(BitVector.divide(t3, t8));
        this.qx0.set(BitVector.divide(t1, t8));
        this.qx1.set(BitVector.divide(t4, t8));
        this.qz0.set(BitVector.divide(t6, t8));
        this.qz1.set(BitVector.divide(t7, t8));
    }

    void scaleLinear(BitVector value) {
        BitVector.scale(this.pz0, value);
        BitVector.scale(this.pz1, value);
        BitVector.scale(this.qx0, value);
        BitVector.scale(this.qx1, value);
    }

    void combineStates(BitVector[] first, BitVector[] second, BitVector[] third, BitVector[] fourth) {
        BitVector v0 = first[0];
        BitVector v1 = first[1];
        BitVector w0 = second[0];
        BitVector w1 = second[1];
        BitVector x0 = third[0];
        BitVector x1 = third[1];
        BitVector y0 = fourth[0];
        BitVector y1 = fourth[1];
        this.px0.set(v0);
        this.px1.set(v1);
        BitVector v0Copy = v0;
        BitVector v1Copy = v1;
        BitVector r0 = BitVector.subtract(BitVector.multiply(BitVector.subtract(y1, x1), BitVector.subtract(w0, y0)),
                BitVector.multiply(BitVector.subtract(x0, y0), BitVector.subtract(y1, w1)));
        BitVector r1 = BitVector.subtract(BitVector.multiply(BitVector.add(BitVector.subtract(w1, y1), BitVector.subtract(x1, v1Copy)), BitVector.subtract(w0, y0)),
                BitVector.multiply(BitVector.add(BitVector.subtract(BitVector.subtract(v0Copy, w0), x0), y0), BitVector.subtract(y1, w1)));
        BitVector r2 = BitVector.subtract(BitVector.multiply(BitVector.subtract(y1, x1), BitVector.add(BitVector.subtract(BitVector.subtract(v0Copy, w0), x0), y0)),
                BitVector.multiply(BitVector.subtract(x0, y0), BitVector.add(BitVector.subtract(w1, y1), BitVector.subtract(x1, v1Copy))));
        this.qz1.set(BitVector.divide(r2, r0));
        this.qz0.set(BitVector.divide(r1, r0));
        this.qx1.set(BitVector.subtract(BitVector.multiply(this.qz1, w1), BitVector.subtract(v1Copy, w1)));
        this.pz1.set(BitVector.subtract(BitVector.multiply(this.qz0, x1), BitVector.subtract(v1Copy, x1)));
        this.qx0.set(BitVector.add(BitVector.multiply(this.qz1, y0), BitVector.subtract(BitVector.multiply(this.qz0, BitVector.subtract(y0, x0)), BitVector.subtract(x0, y0))));
        this.pz0.set(BitVector.subtract(BitVector.multiply(this.qz0, x0), BitVector.subtract(v0Copy, x0)));
    }

    void setFields(BitVector[] values) {
        this.px0.set(values[0]);
        this.px1.set(values[1]);
        this.pz0.set(values[2]);
        this.pz1.set(values[3]);
        this.qx0.set(values[4]);
        this.qx1.set(values[5]);
        this.qz0.set(BitVector.ZERO);
        this.qz1.set(BitVector.ZERO);
    }
}
