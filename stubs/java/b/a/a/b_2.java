// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): the
// listener told when a wheel's current item changes.
package b.a.a;

public interface b_2 {
	void a(j wheel, int oldValue, int newValue);
}
