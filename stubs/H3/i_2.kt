// Stand-in for Flutter's method call: a is the method's name.
package H3

class i_2(val a: String)
