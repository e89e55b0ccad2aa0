package unnamed;

/**
 * The condition parser of the script's "if": ScriptGame.runScript evaluates the condition text
 * by operator precedence over the value and operator stacks kept here.
 */
public final class ConditionParser {
    public String text;
    public int pos;
    public int end;
    /**
     * Both stacks start with room for 20 and grow as IntList adds.
     */
    public IntList values = new IntList(20);
    public IntList ops = new IntList(20);
    /**
     * A character's index here is its row and column in precedence. '#' marks both ends of the
     * expression, and "# #" pops as a pair.
     */
    public String opChars = "!&|<=>()#";
    // Row: the operator on top of the stack; column: the incoming one, both in opChars order.
    // '<' shift, '=' pop the pair, '>' reduce, 'E' error. ! binds tightest, then < = >, then &,
    // then |; binary operators are left-associative.
    public char[][] precedence = {
        "<>>>>><>>".toCharArray(), // !
        "<>><<<<>>".toCharArray(), // &
        "<<><<<<>>".toCharArray(), // |
        "<>>>>><>>".toCharArray(), // <
        "<>>>>><>>".toCharArray(), // =
        "<>>>>><>>".toCharArray(), // >
        "<<<<<<<=E".toCharArray(), // (
        "EEEEEEEEE".toCharArray(), // )
        "<<<<<<<E=".toCharArray()  // #
    };
}
