namespace outer {
namespace inner {
class Counter {
public:
    void increment() {
        switch (count) {
        case 0:
            count = 1;
            break;
        default:
            count++;
        }
    }
private:
    int count = 0;
};
}
}
