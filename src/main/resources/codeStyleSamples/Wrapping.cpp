int clamp(int value, int low, int high) {
    if (value < low) { return low; } else if (value > high) { return high; }
    else return value;
}

int weighted(int first, int second, int third) { return first * 3 + second * 2 + third; }
