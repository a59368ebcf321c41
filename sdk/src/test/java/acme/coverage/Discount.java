/*
 * Sample class whose source file the coverage test maps probes to.
 */
package acme.coverage;

public class Discount {
    public int apply(int price) {
        // Multiplies before dividing, and integer division truncates: 15 gives 135 / 10 = 13.
        return price * 9 / 10;
    }
}
