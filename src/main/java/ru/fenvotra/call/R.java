package ru.fenvotra.call;

public final class R {
  private R() {}
}
