// Each button of the examples page posts its body to its route and shows the answer.
document.querySelectorAll("button[data-route]").forEach(function (button) {
    button.addEventListener("click", function () {
        fetch("/_ralraro/examples/" + button.dataset.route + window.location.search, {
            method: "POST", headers: {"Content-Type": "application/json"}, body: button.dataset.body
        }).then(function (response) {
            return response.text().then(function (text) {
                document.getElementById("output").textContent = response.status + " " + text;
            });
        });
    });
});
