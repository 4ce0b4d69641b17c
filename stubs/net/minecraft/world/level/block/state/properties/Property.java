// Stand-in for Minecraft's block state Property: a named value with a fixed list of possible values;
// a block's default state takes the first.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> possibleValues;

    @SafeVarargs
    public Property(String name, T... possibleValues) {
        this.name = name;
        this.possibleValues = List.of(possibleValues);
    }

    public String getName() {
        return name;
    }

    public String getName(T value) {
        return value.toString();
    }

    public List<T> getPossibleValues() {
        return possibleValues;
    }
}
