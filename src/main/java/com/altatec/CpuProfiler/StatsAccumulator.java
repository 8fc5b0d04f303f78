/*
 * Tracks sum, count, min, max, mean and variance of a stream of floats without storing the values.
 * Add updates everything in one step, using an incremental running mean and sum of squared
 * deviations.
 */
package com.altatec.CpuProfiler;

/**
 * Keeps stats up to date without having to store potentially many many samples.
 */
public class StatsAccumulator {
  protected float val_;  // sum
  protected float max_;
  protected float min_;
  protected float num_;  // number of samples
  protected float ak_;
  protected float akm1_;
  protected float qk_;


  public StatsAccumulator() {
    Clear();
  }

  public void Add(float v) {
    // E.g. adding 2 then 4: the first gives mean 2 and qk 0; the second gives mean 2+(4-2)/2=3 and
    // qk 0+(4-2)*(4-3)=2, so the variance is 2/2=1.
    val_ += v;
    num_ += 1.f;
    if (v > max_) max_ = v;
    if (v < min_) min_ = v;
    // Knuth's method
    akm1_ = ak_;
    ak_ = akm1_ + (v - akm1_) / num_;
    qk_ += (v - akm1_) * (v - ak_);
  }

  public float GetVal() {
    return val_;
  }

  public float GetMean() {
    return ak_;
  }

  public float GetStd() {
    // Divides by the count (population form); with no samples this is 0/0, which is NaN.
    return (float)Math.sqrt(qk_ / num_);
  }

  public float GetVariance() {
    return qk_ / num_;
  }

  public float GetMin() {
    return min_;
  }

  public float GetMax() {
    return max_;
  }

  /**
   * Returns 0 when empty instead of the Float.MAX_VALUE sentinel left by Clear.
   */
  public float GetMinSafe() {
    return num_ > 0 ? min_ : 0;
  }

  public float GetMaxSafe() {
    return num_ > 0 ? max_ : 0;
  }

  public float GetNumDbl() {
    return num_;
  }

  public int GetNum() {
    return Math.round(num_);
  }

  public int GetIntVal() {
    return Math.round(val_);
  }

  public int GetIntMax() {
    return Math.round(max_);
  }

  public int GetIntMin() {
    return Math.round(min_);
  }

  public void Clear() {
    val_ = 0.f;
    // Extreme starting values make the first Add set both min and max.
    max_ = -java.lang.Float.MAX_VALUE;
    min_ = java.lang.Float.MAX_VALUE;
    num_ = 0.f;
    ak_ = 0.f;
    akm1_ = 0.f;
    qk_ = 0.f;
  }
};
