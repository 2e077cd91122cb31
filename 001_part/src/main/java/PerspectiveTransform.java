// Fixed-point perspective transform: px0/px1 translation, pz0..qx1 linear part, qz0/qz1 projective terms
class PerspectiveTransform {
    /**
     * multiplyState and computeCoefficients treat these as the 3x3 homogeneous matrix rows (pz0
     * qx0 px0), (pz1 qx1 px1) and (qz0 qz1 1), with the bottom-right entry fixed at 1.
     */
    Real px0 = new Real();
    Real px1 = new Real();
    Real pz0 = new Real();
    Real pz1 = new Real();
    Real qx0 = new Real();
    Real qx1 = new Real();
    Real qz0 = new Real();
    Real qz1 = new Real();

    /**
     * Long copies of the coefficients, filled by exportState. projectToScreen and ladderPoints
     * read only these. exportState must therefore run after any change to the Real fields, or
     * those methods use the old transform.
     */
    long xValue;
    long yValue;
    long xScaleA;
    long yScaleA;
    long xScaleB;
    long yScaleB;
    long zValue;
    long zOffset;

    /**
     * Running row state for ladderPoints. A call with mode 0 sets it up and other modes advance
     * it. copyFrom does not copy it.
     */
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

    /**
     * Starts as the identity: pz0 and qx1 are 1 and all other terms are 0, so a point maps to
     * itself.
     */
    PerspectiveTransform() {
        this.px0.set(Real.ZERO);
        this.px1.set(Real.ZERO);
        this.pz0.set(Real.ONE);
        this.pz1.set(Real.ZERO);
        this.qx0.set(Real.ZERO);
        this.qx1.set(Real.ONE);
        this.qz0.set(Real.ZERO);
        this.qz1.set(Real.ZERO);
    }

    /**
     * Copies the coefficients and their exported longs but not the ladder state. A copy must call
     * ladderPoints with mode 0 before any stepping call.
     */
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
        this.xValue = Real.toLong(this.px0);
        this.yValue = Real.toLong(this.px1);
        // The linear terms are shifted right by 8 bits. ladderPoints multiplies its coordinates by
        // 256 before using them, which balances this shift.
        this.xScaleA = Real.toLong(this.pz0) >> 8;
        this.yScaleA = Real.toLong(this.pz1) >> 8;
        this.xScaleB = Real.toLong(this.qx0) >> 8;
        this.yScaleB = Real.toLong(this.qx1) >> 8;
        this.zValue = Real.toLong(this.qz0);
        this.zOffset = Real.toLong(this.qz1);
    }

    void projectToScreen(int x, int y, int[] screen) {
        // 16777216 is 2^24, the constant term that stands for the 1 in the projective denominator.
        // The divisions truncate toward zero, and screen must have room for two values.
        int denom = (int) (16777216L + ((this.zValue * x + this.zOffset * y) >> 16));
        screen[0] = (int) ((this.xValue + this.xScaleA * x + this.xScaleB * y) / denom);
        screen[1] = (int) ((this.yValue + this.yScaleA * x + this.yScaleB * y) / denom);
    }

    // Samples a row of points along a quadratic fitted through the projected start, middle and end
    void ladderPoints(int start, int end, int focus, int[] xPoints, int[] yPoints, int mode) {
        boolean doRun = Config.branchFlag;
        // range is the number of steps between start and end. xPoints and yPoints need range + 1
        // entries. A negative range writes nothing, because the loop condition fails at once.
        int range = end - start;
        if (mode == 0) {
            // Mode 0 precomputes the row at height focus: the row term shared by all points, plus
            // separate terms for x = start, x = end and their midpoint. Shifting the sum left by 7
            // equals halving it and shifting by 8.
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
            // Any non-zero mode moves the shared row term down by exactly one row, adding the y
            // coefficients times 1 << 8. Repeated calls therefore walk successive rows.
            this.ladderX += this.xScaleB << 8;
            this.ladderY += this.yScaleB << 8;
            this.ladderZ += this.zOffset << 8;
        }
        // Each of the three sample points gets its own perspective denominator, because the
        // projective term differs along the row.
        long denom0 = 16777216L + ((this.ladderZ + this.tZ0) >> 16);
        int x0 = (int) ((this.ladderX + this.tX0) / denom0);
        int y0 = (int) ((this.ladderY + this.tY0) / denom0);
        long denom1 = 16777216L + ((this.ladderZ + this.tZ1) >> 16);
        int x1 = (int) ((this.ladderX + this.tX1) / denom1);
        int y1 = (int) ((this.ladderY + this.tY1) / denom1);
        long denomM = 16777216L + ((this.ladderZ + this.tZm) >> 16);
        int xm = (int) ((this.ladderX + this.tXm) / denomM);
        int ym = (int) ((this.ladderY + this.tYm) / denomM);
        // dx0 and dx1 fit x(t) = xm + dx0*t/range + dx1*t*t/range^2 through the three samples,
        // with t running from -range to range. For example, x0 = 10, xm = 22 and x1 = 30 give dx0
        // = 10 and dx1 = -2.
        int dx0 = (x1 - x0) / 2;
        int dx1 = (x1 - xm) - dx0;
        int dy0 = (y1 - y0) / 2;
        int dy1 = (y1 - ym) - dy0;
        int index = 0;
        while (index <= range) {
            // Continuing the example with range 4: index 0 gives t = -4 and x = 10, index 1 gives
            // t = -2 and (-2 - 20)/4 + 22 = 17, index 2 gives 22, and index 4 gives 30. A range of
            // zero would divide by zero here.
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

    /**
     * Replaces this transform with the matrix product other times this, so points are mapped first
     * by the old value of this and then by other. All terms are then divided by the new
     * bottom-right entry to keep it at 1.
     */
    void multiplyState(PerspectiveTransform other) {
        boolean doRun = Config.branchFlag;
        Real[] products = new Real[11];
        Real[] temps = new Real[3];
        int index = 0;
        while (index < 3) {
            temps[index] = new Real();
            index++;
            if (doRun) {
                break;
            }
        }
        Real.multiplyInto(other.pz0, this.px0, temps[0]);
        Real.multiplyInto(other.qx0, this.px1, temps[1]);
        Real.addInPlace(temps[0], temps[1]);
        // Each product entry is one row of other times one column of this. For example, the new x
        // translation is other.pz0*px0 + other.qx0*px1 + other.px0.
        products[1] = Real.add(temps[0], other.px0);
        Real.multiplyInto(other.pz1, this.px0, temps[0]);
        Real.multiplyInto(other.qx1, this.px1, temps[1]);
        Real.addInPlace(temps[0], temps[1]);
        products[2] = Real.add(temps[0], other.px1);
        Real.multiplyInto(other.pz0, this.pz0, temps[0]);
        Real.multiplyInto(other.qx0, this.pz1, temps[1]);
        Real.multiplyInto(other.px0, this.qz0, temps[2]);
        Real.addInPlace(temps[0], temps[1]);
        products[3] = Real.add(temps[0], temps[2]);
        Real.multiplyInto(other.pz1, this.pz0, temps[0]);
        Real.multiplyInto(other.qx1, this.pz1, temps[1]);
        Real.multiplyInto(other.px1, this.qz0, temps[2]);
        Real.addInPlace(temps[0], temps[1]);
        products[4] = Real.add(temps[0], temps[2]);
        Real.multiplyInto(other.pz0, this.qx0, temps[0]);
        Real.multiplyInto(other.qx0, this.qx1, temps[1]);
        Real.multiplyInto(other.px0, this.qz1, temps[2]);
        Real.addInPlace(temps[0], temps[1]);
        products[5] = Real.add(temps[0], temps[2]);
        Real.multiplyInto(other.pz1, this.qx0, temps[0]);
        Real.multiplyInto(other.qx1, this.qx1, temps[1]);
        Real.multiplyInto(other.px1, this.qz1, temps[2]);
        Real.addInPlace(temps[0], temps[1]);
        products[6] = Real.add(temps[0], temps[2]);
        Real.multiplyInto(other.qz0, this.pz0, temps[0]);
        Real.multiplyInto(other.qz1, this.pz1, temps[1]);
        Real.addInPlace(temps[0], temps[1]);
        products[7] = Real.add(temps[0], this.qz0);
        Real.multiplyInto(other.qz0, this.qx0, temps[0]);
        Real.multiplyInto(other.qz1, this.qx1, temps[1]);
        Real.addInPlace(temps[0], temps[1]);
        products[8] = Real.add(temps[0], this.qz1);
        Real.multiplyInto(other.qz0, this.px0, temps[0]);
        Real.multiplyInto(other.qz1, this.px1, temps[1]);
        Real.addInPlace(temps[0], temps[1]);
        // This is the bottom-right entry of the product, and every coefficient is divided by it.
        // If it is zero, the result depends on how Real.divideInto handles division by zero.
        products[9] = Real.add(temps[0], Real.ONE);
        Real.divideInto(products[1], products[9], this.px0);
        Real.divideInto(products[2], products[9], this.px1);
        Real.divideInto(products[3], products[9], this.pz0);
        Real.divideInto(products[4], products[9], this.pz1);
        Real.divideInto(products[5], products[9], this.qx0);
        Real.divideInto(products[6], products[9], this.qx1);
        Real.divideInto(products[7], products[9], this.qz0);
        Real.divideInto(products[8], products[9], this.qz1);
    }

    // Sets this transform to the inverse of the other one via cofactors
    void computeCoefficients(PerspectiveTransform other) {
        Real pz0 = other.pz0;
        Real qx0 = other.qx0;
        Real px0 = other.px0;
        Real pz1 = other.pz1;
        Real qx1 = other.qx1;
        Real px1 = other.px1;
        Real qz0 = other.qz0;
        Real qz1 = other.qz1;
        Real one = Real.ONE;
        // Each t is a cofactor of the other matrix with its sign flipped. t8 is the flipped
        // cofactor for the constant slot, so dividing by t8 cancels the signs and yields the
        // inverse scaled to keep its bottom-right entry at 1.
        Real t0 = Real.subtract(Real.multiply(px1, qz1), Real.multiply(qx1, one));
        Real t1 = Real.subtract(Real.multiply(qx0, one), Real.multiply(px0, qz1));
        Real t2 = Real.subtract(Real.multiply(px0, qx1), Real.multiply(qx0, px1));
        Real t3 = Real.subtract(Real.multiply(pz1, one), Real.multiply(px1, qz0));
        Real t4 = Real.subtract(Real.multiply(px0, qz0), Real.multiply(pz0, one));
        Real t5 = Real.subtract(Real.multiply(pz0, px1), Real.multiply(px0, pz1));
        Real t6 = Real.subtract(Real.multiply(qx1, qz0), Real.multiply(pz1, qz1));
        Real t7 = Real.subtract(Real.multiply(pz0, qz1), Real.multiply(qx0, qz0));
        Real t8 = Real.subtract(Real.multiply(pz1, qx0), Real.multiply(pz0, qx1));
        // Requires t8, which is minus the determinant pz0*qx1 - qx0*pz1 of the linear part of
        // other, to be non-zero. All t values are computed before any field is written.
        this.px0.set(Real.divide(t2, t8));
        this.px1.set(Real.divide(t5, t8));
        this.pz0.set(Real.divide(t0, t8));
        this.pz1.set(Real.divide(t3, t8));
        this.qx0.set(Real.divide(t1, t8));
        this.qx1.set(Real.divide(t4, t8));
        this.qz0.set(Real.divide(t6, t8));
        this.qz1.set(Real.divide(t7, t8));
    }

    void scaleLinear(Real value) {
        // Applies Real.scale with the same value to the four linear coefficients only. Translation
        // and projective terms are left as they are.
        Real.scale(this.pz0, value);
        Real.scale(this.pz1, value);
        Real.scale(this.qx0, value);
        Real.scale(this.qx1, value);
    }

    void combineStates(Real[] first, Real[] second, Real[] third, Real[] fourth) {
        Real v0 = first[0];
        Real v1 = first[1];
        Real w0 = second[0];
        Real w1 = second[1];
        Real x0 = third[0];
        Real x1 = third[1];
        Real y0 = fourth[0];
        Real y1 = fourth[1];
        // The first point becomes the translation, making it the image of (0,0). The formulas
        // below make the third point the image of (1,0), the second of (0,1) and the fourth of
        // (1,1).
        this.px0.set(v0);
        this.px1.set(v1);
        Real v0Copy = v0;
        Real v1Copy = v1;
        // r0 is the cross product of (third - fourth) and (second - fourth). It is zero when the
        // second, third and fourth points are collinear, so that case must not reach the
        // divisions. For the parallelogram (0,0), (2,1), (1,0), (3,1), r0 is -1 and r1 and r2 are
        // 0, which gives an affine result.
        Real r0 = Real.subtract(Real.multiply(Real.subtract(y1, x1), Real.subtract(w0, y0)),
                Real.multiply(Real.subtract(x0, y0), Real.subtract(y1, w1)));
        Real r1 = Real.subtract(Real.multiply(Real.add(Real.subtract(w1, y1), Real.subtract(x1, v1Copy)), Real.subtract(w0, y0)),
                Real.multiply(Real.add(Real.subtract(Real.subtract(v0Copy, w0), x0), y0), Real.subtract(y1, w1)));
        Real r2 = Real.subtract(Real.multiply(Real.subtract(y1, x1), Real.add(Real.subtract(Real.subtract(v0Copy, w0), x0), y0)),
                Real.multiply(Real.subtract(x0, y0), Real.add(Real.subtract(w1, y1), Real.subtract(x1, v1Copy))));
        // The projective terms come out first because every linear term below is derived from
        // them.
        this.qz1.set(Real.divide(r2, r0));
        this.qz0.set(Real.divide(r1, r0));
        // Each linear term is chosen so that the corner it belongs to, divided by 1 plus its
        // projective terms, lands on its point. In the parallelogram example qx0 becomes 2,
        // sending (0,1) to x = 2.
        this.qx1.set(Real.subtract(Real.multiply(this.qz1, w1), Real.subtract(v1Copy, w1)));
        this.pz1.set(Real.subtract(Real.multiply(this.qz0, x1), Real.subtract(v1Copy, x1)));
        this.qx0.set(Real.add(Real.multiply(this.qz1, y0), Real.subtract(Real.multiply(this.qz0, Real.subtract(y0, x0)), Real.subtract(x0, y0))));
        this.pz0.set(Real.subtract(Real.multiply(this.qz0, x0), Real.subtract(v0Copy, x0)));
    }

    /**
     * Loads the six affine coefficients from values[0] to values[5] in field order and zeroes the
     * projective terms, so the result is a pure affine map. values needs at least six entries.
     */
    void setFields(Real[] values) {
        this.px0.set(values[0]);
        this.px1.set(values[1]);
        this.pz0.set(values[2]);
        this.pz1.set(values[3]);
        this.qx0.set(values[4]);
        this.qx1.set(values[5]);
        this.qz0.set(Real.ZERO);
        this.qz1.set(Real.ZERO);
    }
}
