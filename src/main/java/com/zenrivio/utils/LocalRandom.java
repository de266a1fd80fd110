/*
 * Supplies one shared Random whose methods, on API level 21 and above, draw from the calling
 * thread's ThreadLocalRandom and below that fall back to this instance's own sequence. The bounded
 * overloads that Random lacks repeat ThreadLocalRandom's argument checks on the fallback path and
 * build their results from the base draws. The only instance is created in the static block and
 * returned by current().
 */
package com.zenrivio.utils;

import android.os.Build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class LocalRandom extends Random {
    private static final long serialVersionUID = -4146109962051585373L;
    private static final LocalRandom sRandom;
    /**
     * Has no initializer, so the true value stored when the superclass constructor seeds the
     * object survives; an explicit '= false' would run after that call and let one more setSeed
     * through.
     */
    private transient boolean mSeeded;

    static {
        sRandom = new LocalRandom();
    }

    private LocalRandom() {
    }

    
    public static LocalRandom current() {
        return sRandom;
    }

    
    @Override
    public boolean nextBoolean() {
        // From 21 up, the seed of this instance plays no part in the values returned.
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextBoolean();
        }
        return super.nextBoolean();
    }

    
    @Override
    public void nextBytes(byte[] bytes) {
        if (Build.VERSION.SDK_INT >= 21) {
            ThreadLocalRandom.current().nextBytes(bytes);
            return;
        }
        super.nextBytes(bytes);
    }

    
    @Override
    public double nextDouble() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextDouble();
        }
        return super.nextDouble();
    }

    
    public double nextDouble(double n) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextDouble(n);
        }
        if (n <= 0.0) {
            throw new IllegalArgumentException();
        }
        // Scales [0, 1) to [0, n): a draw of 0.25 with n = 8 gives 2.0.
        return this.nextDouble() * n;
    }

    
    public double nextDouble(double n, double n2) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextDouble(n, n2);
        }
        if (n >= n2) {
            throw new IllegalArgumentException();
        }
        // Maps [0, 1) onto [n, n2): n = 2, n2 = 6 and a draw of 0.5 give 2 + 4 * 0.5 = 4.0.
        return n + (n2 - n) * this.nextDouble();
    }

    
    @Override
    public float nextFloat() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextFloat();
        }
        return super.nextFloat();
    }

    
    @Override
    public synchronized double nextGaussian() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextGaussian();
        }
        return super.nextGaussian();
    }

    
    @Override
    public int nextInt() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextInt();
        }
        return super.nextInt();
    }

    
    @Override
    public int nextInt(int n) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextInt(n);
        }
        return super.nextInt(n);
    }

    
    public int nextInt(int n, int n2) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextInt(n, n2);
        }
        if (n >= n2) {
            throw new IllegalArgumentException();
        }
        // Shifts a draw from [0, n2 - n) by n, so n = 10, n2 = 15 yields 10 to 14; the span must
        // fit in an int, or the wrapped negative difference makes nextInt throw.
        return n + this.nextInt(n2 - n);
    }

    
    @Override
    public long nextLong() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextLong();
        }
        return super.nextLong();
    }

    
    public long nextLong(long n) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextLong(n);
        }
        if (n <= 0L) {
            throw new IllegalArgumentException();
        }
        long result = 0L;
        // Halve the bound with random bits until it fits into an int range
        while (n >= 2147483647L) {
            // Bit 1 picks whether the floor or ceiling half of n is kept, and a clear bit 0 adds
            // the other part's size to result. For n = 5,000,000,000, two rounds can add
            // 2,500,000,000 and 1,250,000,000, leaving nextInt(1,250,000,000) for the rest, so the
            // total stays below 5,000,000,000.
            final int nextInt = next(2);
            final long n2 = n >>> 1;
            long n3 = n2;
            if ((nextInt & 0x2) != 0x0) {
                n3 = n - n2;
            }
            if ((nextInt & 0x1) == 0x0) {
                result += n - n3;
            }
            n = n3;
        }
        // The loop leaves n below Integer.MAX_VALUE, so the cast keeps its value.
        return result + this.nextInt((int)n);
    }

    
    public long nextLong(long n, final long n2) {
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextLong(n, n2);
        }
        if (n >= n2) {
            throw new IllegalArgumentException();
        }
        return n + this.nextLong(n2 - n);
    }

    
    /**
     * Accepts only the seed set during construction, so callers cannot reseed or replay the sequence.
     */
    @Override
    public void setSeed(final long n) {
        if (!mSeeded) {
            mSeeded = true;
            super.setSeed(n);
        }
    }
}
