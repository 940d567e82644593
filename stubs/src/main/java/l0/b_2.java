// Stand-in for the speech recognizer's error (package l0 of the cn.yunzhisheng SDK, which no
// registry serves). The recognizer stand-in never fails, so it hands null where this would go.
package l0;

public class b_2 {
}
