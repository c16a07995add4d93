// Stand-in for the PollFish ad SDK's Position, which no registry here serves: only the value the app uses.
package com.pollfish.constants;

public enum Position {
	MIDDLE_LEFT
}
