#include <vector>

int sum(const std::vector<int>& values) {
    int total = 0;
    for (int i = 0; i < (int) values.size(); i++) {
        total += values[i] * 2;
    }
    return total;
}
