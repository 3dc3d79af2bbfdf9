/**
 * Damage amount with a critical flag; tick raises age by one per call, stopping at 9.
 */
public final class DamageText {
    int amount;
    int age;
    boolean critical;

    public DamageText() {
        this.age = 0;
        this.amount = 0;
        this.critical = false;
    }

    final void tick() {
        if (age >= 9) {
            return;
        } else {
            this.age++;
        }
    }
}
