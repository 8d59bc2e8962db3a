package com.miritix.petertosh;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override
  public final void a(f_2 b) {
    // Sets DecodeFormat.PREFER_ARGB_8888 on the passed object; nothing else changes.
    b.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
