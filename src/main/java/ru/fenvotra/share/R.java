package ru.fenvotra.share;

public final class R {
  private R() {}
}
