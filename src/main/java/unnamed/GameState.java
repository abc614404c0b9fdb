/*
 * Keeps the game's visible strings: four soft-key labels as constants, and one table in which a
 * text's position is its id, read through getText. Shifting an entry in the table changes the id
 * of every text after it.
 */
package unnamed;

/**
 * The game's texts, by id, and the soft-key labels.
 */
public final class GameState {

    /**
     * The soft-key labels sit outside the table; "Back" is also id 13 there.
     */
    public static final String selectLabel = "Select";
    public static final String backLabel = "Back";
    public static final String exitLabel = "Exit";
    public static final String okLabel = "OK";

    /**
     * Ids run from 0 to 83, and each inline number marks the id of the first entry on its line.
     * The null slots are ids with no text: 44, 59, 61, 62, 67, 68, 70 to 74 and 79 to 82. Entries
     * such as "Losses: " at 40 end in a space so that text can follow them directly. Each mission
     * takes two ids, its name at 48 + 2m and its brief right after, so mission 2 is 52 and 53.
     */
    private static final String[] TEXTS = {
        // 0: the main menu
        "Career", "Quick race", "Training", "Options", "Help", "About", "Main menu",
        // 7: the sound and exit questions
        "Enable sound?", "Yes", "No", "Quit the game?",
        // 11: options and the race set-up
        "Sound: on", "Sound: off", "Back", "Your country", "Your opponent", "Choose a level",
        "Missions", "Easy", "Medium", "Hard", "Expert", "Race again", "Race over", "New career",
        "Continue",
        // 26
        "Difficulty", "Quit race", "Paused", "Retry", "Next mission", "Mission over",
        // 32: race messages
        "Start!", "Penalty!", "Finish!", "Time up!",
        // 36
        "About", "Mission complete", "Mission failed", "Locked", "Losses: ", "Your time: ",
        "The clock ran out before you passed every mark.", "Time limit: ", null, "Race",
        "Races left: ", "Wins: ",
        // 48: the four missions, each a name and a brief
        "The line",
        "Sail across the start line, between its two buoys, before the clock runs out. Steer with"
            + " left and right; the spinnaker goes up and down with fire.",
        "The gate", "Cross the line, then sail through the gate downwind and back.",
        "Round the mark", "Cross the line, round the mark on the side its arrow shows, and come"
            + " back across the line.",
        "Full course", "A whole course: the line, the gate, two marks and the finish line.",
        // 56
        "Career", "Next match", "Results", null, "Eliminated", null, null, "Stage won", "Help",
        // 65
        "Sail round the course before your rival.\nLeft and right: the helm.\nFire or 5: the"
            + " spinnaker, for the runs downwind.\nLeft soft key: pause.\nPass every mark, line and"
            + " gate in order; the arrow at the bottom points to the next one.",
        // 66
        "A sailing race for two boats: quick races, a career through four stages up to the final"
            + " against the holder, and training missions against the clock.\n\nThe wind comes"
            + " from one side of the course; the compass at the top shows it, green when your"
            + " heading is good. Sailing behind the leader puts you in its wind shadow, and a"
            + " boat that touches its rival from behind spins out.\n\nThe art, fonts and sounds"
            + " of this build are placeholders.",
        // 67
        null, null, "Loading...", null, null, null, null, null,
        // 75
        "Too many defeats: your campaign ends here.", "You qualified for the ", "CHAMPIONS",
        "You have won the cup! The holder's country can now be chosen.", null, null, null, null,
        // 83
        "Final ranking"
    };

    /**
     * Looks up by position only: an id outside 0 to 83 throws ArrayIndexOutOfBoundsException, and
     * a null slot returns null, so only ids that hold text give a string. Ids 65 and 66 use \n for
     * line breaks.
     */
    public static String getText(int id) {
        return TEXTS[id];
    }
}
