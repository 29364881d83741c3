package expo.modules.nawarsdevice;

public final class R {
  private R() {}
}
